package com.quatato.audiobook

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Launches the real MainActivity with an intent, as Android does. */
fun launch(i: Intent = Intent(Intent.ACTION_MAIN)) = Robolectric.buildActivity(MainActivity::class.java, i).setup()

/** Waits for worker threads, running what they post to the UI thread. */
fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** What Incoming evaluates once received items are queued for take(). */
const val INCOMING_JS = "window.__apkIncoming && window.__apkIncoming()"

/** The script that the app last evaluated on the page, and the interface registered under a name. */
fun MainActivity.lastJs(): String? = shadowOf(web).lastEvaluatedJavascript
fun <T> MainActivity.api(name: String) = @Suppress("UNCHECKED_CAST") (shadowOf(web).getJavascriptInterface(name) as T)
