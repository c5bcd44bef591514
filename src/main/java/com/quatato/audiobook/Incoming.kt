package com.quatato.audiobook

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives books that other apps share with or open in this app, copies them
 * into cache/incoming and queues them for the web layer, which is notified via
 * __apkIncoming() and collects the queue with take().
 */
class Incoming(private val act: MainActivity) {
    /**
     * One thread runs the sweep, every save and every delete in submission order, so the sweep
     * finishes before any new file is written.
     */
    private val io = Executors.newSingleThreadExecutor()

    @Volatile private var seq = 0  // keeps names unique within a millisecond
    val dir = File(act.cacheDir, "incoming")
    private val pending = ArrayList<JSONObject>()

    init {
        // sweep leftovers older than a day
        io.execute {
            dir.mkdirs()
            // 24 * 3600 * 1000 = 86,400,000 ms.
            val cutoff = System.currentTimeMillis() - 24 * 3600 * 1000L
            dir.listFiles()?.forEach { if (it.lastModified() < cutoff) it.delete() }
        }
    }

    /** Returns the queued items as a JSON array and clears the queue. */
    @JavascriptInterface
    fun take(): String = synchronized(pending) {
        // pending is filled on the io thread and drained by the caller, so both sides lock it.
        JSONArray().also { a -> pending.forEach { a.put(it) }; pending.clear() }.toString()
    }

    /** Frees the cache copy of a delivered item. Guarded against path
     *  traversal; only ever touches our own incoming/ files. */
    @JavascriptInterface
    fun done(path: String) {
        // Only the last path segment is used, so "/incoming/x" from item() maps back to dir/x.
        val name = path.substringAfterLast('/')
        if (name.isNotEmpty() && !name.contains(".."))
            io.execute { File(dir, name).delete() }
    }

    /** Handles VIEW / SEND / SEND_MULTIPLE intents once each. */
    fun handle(intent: Intent?) {
        intent ?: return
        // putExtra marks this Intent object, so handing the same object in again does nothing.
        if (intent.getBooleanExtra("xy_done", false)) return
        val action = intent.action ?: return
        if (action != Intent.ACTION_VIEW &&
            action != Intent.ACTION_SEND &&
            action != Intent.ACTION_SEND_MULTIPLE) return
        intent.putExtra("xy_done", true) // one-shot

        val uris = mutableListOf<Uri>()
        when (action) {
            Intent.ACTION_VIEW -> intent.data?.let { uris += it }
            Intent.ACTION_SEND -> stream(intent)?.let { uris += it }
            Intent.ACTION_SEND_MULTIPLE -> streams(intent).forEach { uris += it }
        }
        // clipData is read only when data and EXTRA_STREAM gave no URI.
        if (uris.isEmpty()) intent.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) cd.getItemAt(i).uri?.let { uris += it }
        }
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)
            ?: intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
            ?: intent.getStringExtra(Intent.EXTRA_TITLE)
        if (uris.isEmpty() && text.isNullOrBlank()) return

        if (uris.isNotEmpty()) toast("收到 ${uris.size} 個檔案，加入書架中…")
        io.execute {
            val items = ArrayList<JSONObject>()
            uris.forEach { items.add(fromUri(it)) }
            // Shared text becomes an item only when no files came with it.
            if (uris.isEmpty() && text != null) items.add(fromText(text.trim(), subject))
            synchronized(pending) { pending.addAll(items) }
            act.js("window.__apkIncoming && window.__apkIncoming()")
        }
    }

    /** Queues local files through the same pipeline as shared ones. */
    fun fromFiles(files: List<File>) = io.execute {
        val items = files.map { f ->
            try { f.inputStream().use { save(it, f.name) } }
            catch (e: Exception) { item(f.name, err = "讀取失敗：${e.message ?: e.javaClass.simpleName}") }
        }
        synchronized(pending) { pending.addAll(items) }
        act.js("window.__apkIncoming && window.__apkIncoming()")
    }

    private fun stream(i: Intent): Uri? = try {
        // as? turns a non-Uri parcelable into null instead of throwing.
        i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
    } catch (_: Exception) { null }

    private fun streams(i: Intent): List<Uri> = try {
        i.getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: emptyList()
    } catch (_: Exception) { emptyList() }

    private fun toast(m: String) { act.runOnUiThread { Toast.makeText(act, m, Toast.LENGTH_SHORT).show() } }

    private fun item(name: String, file: File? = null, err: String? = null, web: Boolean = false) = JSONObject()
        .put("name", name)
        .also { o -> file?.let { o.put("path", "/incoming/" + it.name) } }
        .also { o -> err?.let { o.put("err", it) } }
        .also { o -> if (web) o.put("web", true) }

    /** Display name from the content provider, else the decoded last path segment. */
    private fun displayName(u: Uri): String? {
        if (u.scheme == "content") {
            try {
                act.contentResolver.query(u, arrayOf("_display_name"), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val n = c.getString(0)
                        if (n != null && n.isNotBlank()) return n
                    }
                }
            } catch (_: Exception) {}
        }
        val seg = u.lastPathSegment ?: return null
        return seg.substringAfterLast('/')
    }

    private fun fromUri(u: Uri): JSONObject {
        val shown = displayName(u) ?: "收到的書"
        return try {
            val ins = act.contentResolver.openInputStream(u) ?: return item(shown, err = "打不開這個檔案")
            ins.use { save(it, shown) }
        } catch (e: SecurityException) {
            item(shown, err = "對方的 App 沒有給讀取權限，請先存到手機再從「＋ 加入書籍」選")
        } catch (e: Exception) {
            item(shown, err = "讀取失敗：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Copies the stream into incoming/, sniffs its kind and names it accordingly. */
    private fun save(ins: InputStream, shown: String, web: Boolean = false): JSONObject {
        // seq is only bumped on the single io thread, so names stay unique; the .part suffix is
        // swapped for the sniffed kind, e.g. in_<millis>_3.part becomes in_<millis>_3.epub.
        val stamp = "${System.currentTimeMillis()}_${++seq}.part"
        val part = File(dir, "in_$stamp")
        dir.mkdirs()
        part.outputStream().use { out -> ins.copyTo(out, 65536) }
        val header = ByteArray(8192)
        // read returns -1 on an empty file, hence the coerceAtLeast(0) below.
        val n = part.inputStream().use { it.read(header) }
        val kind = sniff(header, n.coerceAtLeast(0), shown, web)
        if (kind == null || kind.startsWith("!")) {
            part.delete()
            val why = when {
                kind != null -> kind.substring(1)
                else -> "不是 EPUB、TXT 或 PDF"
            }
            return item(shown, err = why)
        }
        val f = File(dir, "${part.name.removeSuffix(".part")}.$kind")
        part.renameTo(f)
        if (kind == "html") return item(shown, f, web = true)
        if (kind == "abk") return item(shown, f).put("backup", true)
        return item(bookName(shown, kind), f)
    }

    /** Signatures first, the file name as fallback. A result starting with
     *  "!" is a user-facing reason for rejecting the file. */
    private fun sniff(b: ByteArray, n: Int, name: String, web: Boolean): String? {
        // Bytes are decoded as ISO-8859-1 so each byte maps to one char and signatures with
        // control bytes compare exactly; the n check keeps short reads from matching past the data
        // read.
        fun at(i: Int, s: String) = n >= i + s.length && String(b, i, s.length, Charsets.ISO_8859_1) == s
        if (at(0, "%PDF")) return "pdf"
        // our own backup file, recognised by its marker
        val head = String(b, 0, minOf(n, 400)).trimStart('\uFEFF', ' ', '\r', '\n', '\t')
        if (head.startsWith("{") && head.contains("\"xingyu-audiobook-backup\"")) return "abk"
        // a .json that isn't our backup gets its own message
        if (name.lowercase().endsWith(".json")) return "!這個 JSON 檔不是有聲讀書的備份檔"
        // a zip counts as EPUB if its first entry is the EPUB mimetype
        // (payload at offset 30) or the name ends in .epub
        if (at(0, "PK\u0003\u0004"))
            // A zip local header's fixed part is 30 bytes, so an EPUB whose first entry is the
            // stored "mimetype" file has its name and content right there.
            return if (at(30, "mimetypeapplication/epub+zip") || name.lowercase().endsWith(".epub")) "epub"
                else "!這是壓縮檔（ZIP），不是電子書；請先解壓縮，再加入裡面的 EPUB／TXT／PDF"
        // NUL bytes mean binary unless the file starts with a UTF-16 BOM
        for (i in 0 until n) if (b[i] == 0.toByte()) {
            // UTF-16 text has NULs beside every ASCII char, so a BOM overrides the binary verdict.
            if (at(0, "\u00FF\u00FE") || at(0, "\u00FE\u00FF")) return "txt"
            return "!不是 EPUB、TXT 或 PDF（可能是圖片、影片或文件檔）"
        }
        // a fetched web page is passed on as HTML
        if (web) {
            // Only fetched pages are checked for HTML; this runs before the extension rules, so a
            // web page is never rejected as .html.
            val head = String(b, 0, n, Charsets.ISO_8859_1).lowercase()
            if (head.contains("<html") || head.contains("<!doctype html") || head.contains("<body"))
                return "html"
        }
        // docx xlsx jpg png 等已知非書 → 一句提示並跳開，別當 txt 塞進書架害書架變花
        val low = name.lowercase()
        if (low.endsWith(".html") || low.endsWith(".htm"))
            return "!網頁檔（HTML）不收；請用 Chrome 打開那個網頁再按「分享」→ 有聲讀書"
        if (!low.endsWith(".html") && !low.endsWith(".htm") &&
            (low.endsWith(".doc") || low.endsWith(".docx") || low.endsWith(".xls") ||
             low.endsWith(".xlsx") || low.endsWith(".jpg") || low.endsWith(".png") ||
             low.endsWith(".mp3") || low.endsWith(".mp4")))
            return "!不是 EPUB、TXT 或 PDF"
        return "txt"
    }

    // known book extensions are stripped (kepub.epub stripped whole), unsafe
    // characters replaced; an empty name becomes 收到的書.<ext>
    private fun bookName(shown: String, kind: String): String {
        var t = shown.trim()
        for (ext in listOf(".kepub.epub", ".epub", ".txt", ".pdf", ".zip", ".bin", ".dat"))
            // The first match wins, so ".kepub.epub" must precede ".epub": "A.kepub.epub" becomes
            // "A".
            if (t.lowercase().endsWith(ext)) { t = t.dropLast(ext.length); break }
        t = t.replace(Regex("""[\\/:*?"<>|\r\n\t]"""), " ").trim().take(80)
        return "${t.ifEmpty { "收到的書" }}.$kind"
    }

    // first URL in shared text
    private val urlRe = Regex("""https?://[^\s<>"]+""")

    private fun fromText(t: String, subject: String?): JSONObject {
        val url = urlRe.find(t)
        val rest = if (url != null) t.replace(url.value, "").trim() else t
        // a URL with little text around it → fetch the page
        if (url != null && rest.length < 120) {
            return fromUrl(url.value, subject ?: rest.lines().firstOrNull()?.trim()?.ifEmpty { null })
        }
        // otherwise store the text itself as a .txt book, unless it is too short
        if (t.length < 30) return item(subject ?: "分享的文字", err = "分享的文字太短，沒有存成書")
        // t is trimmed and at least 30 chars here, so it has a non-blank line and first() cannot
        // throw.
        val name = (subject?.trim()?.takeIf { it.isNotEmpty() }
            ?: t.lines().first { it.isNotBlank() }.trim()).take(30)
        dir.mkdirs()
        val f = File(dir, "in_${System.currentTimeMillis()}_${++seq}.txt")
        f.writeText(t, Charsets.UTF_8)
        return item(bookName(name, "txt"), f)
    }

    /**
     * Fetches a shared link, following up to 6 redirects, and saves the
     * response like a received file; the final URL is recorded as "src".
     */
    private fun fromUrl(url: String, hint: String?): JSONObject {
        toast("正在讀取分享的網頁…")
        var opened: HttpURLConnection? = null
        return try {
            var u = URL(url)
            var conn: HttpURLConnection
            var hop = 0
            while (true) {
                conn = (u.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 20000; instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Mobile Safari/537.36")
                    setRequestProperty("Accept-Language", "zh-TW,zh;q=0.9,en;q=0.6")
                }
                // Tracks the latest connection so the finally block closes it even when an
                // exception ends the loop.
                opened = conn
                val c = conn.responseCode
                // The loop stops on any non-3xx code or once 6 redirects are used; a 7th 3xx
                // response is kept as conn and, being below 400, its body is saved.
                if (c !in 300..399 || hop++ >= 6) break
                val loc = conn.getHeaderField("Location") ?: break
                // A relative Location is resolved against the current URL; the previous connection
                // is closed before the next hop.
                u = URL(u, loc); conn.disconnect()
            }
            if (conn.responseCode >= 400) return item(hint ?: url, err = "網頁打不開（${conn.responseCode}）")
            // contentLengthLong is -1 when the server sends no length, so only a declared size
            // over 200 MB is refused.
            if (conn.contentLengthLong > 200L * 1024 * 1024) return item(hint ?: url, err = "檔案太大（超過 200 MB）")
            val cd = conn.getHeaderField("Content-Disposition") ?: ""
            val named = Regex("""filename\*?=(?:UTF-8'')?"?([^";]+)""").find(cd)?.groupValues?.get(1)
                ?.let { try { URLDecoder.decode(it, "UTF-8") } catch (_: Exception) { it } }
            val urlName = u.path.substringAfterLast('/').let { try { URLDecoder.decode(it, "UTF-8") } catch (_: Exception) { it } }
            val isHtml = (conn.contentType ?: "").lowercase().contains("html")
            // The parsed form is named ?: (if ... else (hint ?: host)); a non-HTML URL ending in
            // /book.epub shows as book.epub.
            val shown = named ?: if (!isHtml && urlName.contains('.')) urlName else hint?.takeIf { it.isNotBlank() } ?: u.host
            val out = conn.inputStream.use { save(it, shown, isHtml) }
            out.put("src", u.toString())   // final URL after redirects
        } catch (e: Exception) {
            item(hint ?: url, err = "讀不到這個網頁（${e.message ?: e.javaClass.simpleName}），請確認手機有連上網路")
        } finally { opened?.disconnect() }
    }
}
