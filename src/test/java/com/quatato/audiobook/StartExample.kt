package com.quatato.audiobook

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the real app under Robolectric with a file to open (-Dbook=PATH) or a text to share
 * (-Dshare=TEXT), as README.md shows; Surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test fun start() {
        val book = System.getProperty("book")
        val i = if (book != null) Intent(Intent.ACTION_VIEW, Uri.fromFile(File(book).absoluteFile))
            else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, System.getProperty("share") ?: "")
        val act = launch(i).get()
        waitFor { act.lastJs() == INCOMING_JS }
        println("loaded: " + shadowOf(act.web).lastLoadedUrl)
        println("last js: " + act.lastJs())
        println("take(): " + act.api<Incoming>("Inbox").take())
    }
}
