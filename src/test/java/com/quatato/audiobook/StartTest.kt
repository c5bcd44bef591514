/*
 * Launches the app with a plain-text share and checks that index.html loads from the app origin
 * and that the text is queued as one .txt book named after its first line.
 */
package com.quatato.audiobook

import android.content.Intent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startLoadsThePageAndQueuesSharedText() {
        val text = "第一行是書名\n這是一段別的 App 分享過來的文字，長度超過三十個字，所以要存成一本書。"
        val act = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).get()
        assertEquals(MainActivity.ORIGIN + "index.html", shadowOf(act.web).lastLoadedUrl)
        // Saving happens off the UI thread, so the test polls until the page has been told that
        // items are queued.
        waitFor { act.lastJs() == INCOMING_JS }
        val items = JSONArray(act.api<Incoming>("Inbox").take())
        assertEquals(1, items.length())
        assertEquals("第一行是書名.txt", items.getJSONObject(0).getString("name"))
        assertTrue(items.getJSONObject(0).getString("path").endsWith(".txt"))
    }
}
