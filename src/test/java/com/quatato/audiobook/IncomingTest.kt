/*
 * Exercises the inbox end to end under Robolectric. Each test launches MainActivity with a share
 * or view intent and waits until the page hook is the last script evaluated. It then reads the
 * queued items through the Inbox interface's take() and fetches the saved copies back through the
 * activity's own request interception. Fixtures are written into filesDir and shared as file Uris,
 * while copies are expected in cacheDir/incoming. flush relies on done() running on the inbox's
 * worker, so a vanished marker means earlier queued work has finished.
 */
package com.quatato.audiobook

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory where copies are expected; tests seed and inspect it directly.
     */
    private val incoming = File(app.cacheDir, "incoming")

    private fun file(name: String, bytes: ByteArray) = File(app.filesDir, name).apply { writeBytes(bytes) }
    /**
     * Builds a one-entry zip. A STORED entry needs its size and CRC set before writing, so both
     * are computed from the body first.
     */
    private fun zip(name: String, first: String, body: String) = File(app.filesDir, name).apply {
        val b = body.toByteArray()
        ZipOutputStream(outputStream()).use { z ->
            z.putNextEntry(ZipEntry(first).apply { method = ZipEntry.STORED; size = b.size.toLong(); crc = CRC32().apply { update(b) }.value })
            z.write(b); z.closeEntry()
        }
    }
    private fun multiple(vararg f: File) = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(f.map { Uri.fromFile(it) }))
    private fun text(t: String, subject: String? = null) = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, t).putExtra(Intent.EXTRA_SUBJECT, subject)

    /** Launches with the intent and returns the items that the page would take() after __apkIncoming. */
    private fun receive(i: Intent): Pair<MainActivity, List<JSONObject>> {
        val act = launch(i).get()
        // The __apkIncoming call being the last evaluated script marks the queue as ready to take.
        waitFor { act.lastJs() == INCOMING_JS }
        val a = JSONArray(act.api<Incoming>("Inbox").take())
        return act to (0 until a.length()).map { a.getJSONObject(it) }
    }

    /** What the page's origin serves for a path, as the WebView would ask for it. */
    private fun fetch(act: MainActivity, path: String): ByteArray? {
        val req = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(MainActivity.ORIGIN + path.trimStart('/'))
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returns null when serve declines the path, otherwise the whole body served for it.
        return act.web.webViewClient.shouldInterceptRequest(act.web, req)?.data?.use { it.readBytes() }
    }

    /** Waits until Incoming's single worker thread has run everything handed to it so far. */
    private fun flush(inbox: Incoming) {
        // The marker must exist first, so that its disappearance proves done() has run.
        val marker = File(incoming.apply { mkdirs() }, "marker").apply { writeText("x") }
        inbox.done("/incoming/marker")
        waitFor { !marker.exists() }
    }

    @Test fun sharedEpubAndPdfAreSavedAndServed() {
        val epub = zip("X.zip", "mimetype", "application/epub+zip")
        val pdf = file("Y.pdf", "%PDF-1.4 tiny".toByteArray())
        val (act, items) = receive(multiple(epub, pdf))
        assertEquals(listOf("X.epub", "Y.pdf"), items.map { it.getString("name") })
        assertTrue(items[0].getString("path").endsWith(".epub"))
        // The bytes must match exactly, because the copy is served unchanged under /incoming/.
        assertArrayEquals(epub.readBytes(), fetch(act, items[0].getString("path")))
        assertArrayEquals(pdf.readBytes(), fetch(act, items[1].getString("path")))
    }

    @Test fun sharedTextIsNamedBySubject() {
        val t = "這是一段分享過來的長文字，超過三十個字，所以會被存成一本可以朗讀的書。"
        val (act, items) = receive(text(t, "我的書"))
        // When a subject is given, it names the saved text.
        assertEquals("我的書.txt", items.single().getString("name"))
        assertEquals(t, String(fetch(act, items.single().getString("path"))!!))
    }

    @Test fun sharedLinkIsFetchedThroughRedirects() {
        val body = "網路上的一本書，內容夠長，可以朗讀。".repeat(3)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The Location header is relative, so the assertion on src also checks that it was
        // resolved against the server's base.
        server.createContext("/go") { it.responseHeaders.add("Location", "/book.txt"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/book.txt") { x ->
            val b = body.toByteArray(); x.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
        }
        server.createContext("/gone") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val (act, items) = receive(text("看看這本 $base/go"))
            val item = items.single()
            assertEquals("book.txt", item.getString("name"))
            // src records the final URL after the redirect, not the link that was shared.
            assertEquals("$base/book.txt", item.getString("src"))
            assertEquals(body, String(fetch(act, item.getString("path"))!!))
            val (_, bad) = receive(text("$base/gone"))
            // A failed download still produces one item, carrying an err message that includes the
            // HTTP status.
            assertEquals("網頁打不開（404）", bad.single().getString("err"))
        } finally { server.stop(0) }
    }

    @Test fun doneDeletesTheCopyAndTakeEmptiesTheQueue() {
        val (act, items) = receive(multiple(file("a.txt", "一本很短的書。".toByteArray())))
        val inbox = act.api<Incoming>("Inbox")
        // receive already drained the queue, so a second take returns an empty array.
        assertEquals("[]", inbox.take())
        val copy = File(incoming, items.single().getString("path").substringAfterLast('/'))
        // done must leave a file named ..keep.txt untouched, while the real copy is removed.
        val dotted = File(incoming, "..keep.txt").apply { writeText("x") }
        inbox.done("/incoming/..keep.txt")
        inbox.done(items.single().getString("path"))
        // done works on the worker thread, so the assertions wait for it first.
        flush(inbox)
        assertFalse(copy.exists())
        assertTrue(dotted.exists())
    }

    @Test fun sniffingRejectsWithReasonsAndKeepsBackupsAndUtf16() {
        // Six inputs in order: a zip without an EPUB layout, an unrelated JSON, a fake docx, raw
        // binary bytes, a backup JSON and UTF-16LE text with a byte order mark. The first four are
        // refused, each with its own reason.
        val (_, items) = receive(multiple(
            zip("plain.zip", "a.txt", "hello"),
            file("other.json", "{\"a\":1}".toByteArray()),
            file("report.docx", "not really a document".toByteArray()),
            file("photo", byteArrayOf(1, 0, 2, 0, 3)),
            file("mine.json", "{\"xingyu-audiobook-backup\":1}".toByteArray()),
            file("wide.txt", "\uFEFF讀我".toByteArray(Charsets.UTF_16LE))))
        assertEquals(listOf(
            "這是壓縮檔（ZIP），不是電子書；請先解壓縮，再加入裡面的 EPUB／TXT／PDF",
            "這個 JSON 檔不是有聲讀書的備份檔",
            "不是 EPUB、TXT 或 PDF",
            "不是 EPUB、TXT 或 PDF（可能是圖片、影片或文件檔）"), items.take(4).map { it.getString("err") })
        // A JSON carrying the backup key is accepted as a backup and stored under an .abk path.
        assertTrue(items[4].getBoolean("backup"))
        assertTrue(items[4].getString("path").endsWith(".abk"))
        // The UTF-16 file is kept under its own name rather than being refused as binary.
        assertEquals("wide.txt", items[5].getString("name"))
    }

    @Test fun theSameIntentIsHandledOnceAndShortTextIsRefused() {
        val i = text("太短了")
        val ctl = launch(i)
        val inbox = ctl.get().api<Incoming>("Inbox")
        flush(inbox)
        assertEquals("分享的文字太短，沒有存成書", JSONArray(inbox.take()).getJSONObject(0).getString("err"))
        // Delivering the identical intent again must queue nothing new.
        ctl.newIntent(i)
        flush(inbox)
        assertEquals("[]", inbox.take())
    }

    @Test fun startSweepsDayOldLeftovers() {
        incoming.mkdirs()
        // Dated 25 hours back, just past a day, while the fresh file shows that the sweep goes by
        // age.
        val old = File(incoming, "old.txt").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L) }
        val fresh = File(incoming, "fresh.txt").apply { writeText("x") }
        // Launching alone starts the sweep; flush waits for the worker to finish it.
        flush(launch().get().api<Incoming>("Inbox"))
        assertFalse(old.exists())
        assertTrue(fresh.exists())
    }
}
