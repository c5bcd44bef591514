/*
 * Lets the page's JavaScript manage files under external storage: list, create folders, rename,
 * copy, move, delete, search, and pass files to the import flow. Every incoming path first goes
 * through safe(), which canonicalizes it and rejects anything outside root. Quick calls answer
 * directly with a JSON string or an error message. job() and search() queue their work on one
 * background thread and return an id at once; the result is later pushed to window.__apkFs through
 * done(). Both take their ids from the shared seq counter.
 */
package com.quatato.audiobook

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.JavascriptInterface
import java.io.File
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手機檔案管理：列出、建立資料夾、改名、複製/搬移/刪除、搜尋。
 *
 * 所有操作都限制在外部儲存空間的根目錄（Environment.getExternalStorageDirectory()）之下。
 */
class PhoneFiles(private val act: MainActivity) {

    /**
     * Canonical form resolves symlinks, so safe() compares a canonical path against a canonical
     * root.
     */
    private val root = Environment.getExternalStorageDirectory().canonicalFile
    /**
     * With one thread, jobs and searches run one after another in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile private var seq = 0
    /**
     * Sorts names by Taiwan-locale collation instead of raw character codes.
     */
    private val zh = Collator.getInstance(Locale.TAIWAN)

    fun granted(): Boolean {
        // On Android 11 and later only the all-files-access grant counts; earlier versions need
        // both runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager()
        return act.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun state(): String = JSONObject()
        .put("ok", granted())
        .put("root", root.path)
        .put("sdk", Build.VERSION.SDK_INT).toString()

    /** 開系統的「所有檔案存取權」設定頁；舊版直接走執行期權限。 */
    @JavascriptInterface
    fun ask() {
        // Starting activities and requesting permissions must happen on the UI thread, not on the
        // thread that called the JavaScript bridge.
        act.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    act.startActivity(
                        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + act.packageName))
                    )
                } catch (_: Exception) {
                    // If the per-app settings page cannot be opened, this falls back to the
                    // general all-files list; if that also fails, nothing happens.
                    try { act.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) } catch (_: Exception) {}
                }
            } else {
                // The answer arrives in the activity's permission callback under request code REQ.
                act.requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQ)
            }
        }
    }

    /** 把路徑轉成 canonical；空白就當 root，超出 root 就丟例外。 */
    private fun safe(p: String): File {
        // Canonicalizing resolves "..", so a path such as root + "/Music/../.." leaves root and is
        // rejected below.
        val f = File(if (p.isBlank()) root.path else p).canonicalFile
        // Adding "/" stops a sibling that shares the prefix from passing: with root "/a/b", the
        // path "/a/bc" is rejected.
        if (f.path != root.path && !f.path.startsWith(root.path + "/"))
            throw IllegalArgumentException("只能管理手機的內部儲存空間")
        return f
    }

    /** 只拒絕會明顯破檔名的字元；不擋隱藏檔。 */
    private fun badName(n: String): String? {
        val s = n.trim()
        if (s.isEmpty()) return "名稱不能空白"
        if (s == "." || s == "..") return "不能用這個名稱"
        // Checks the trimmed name. Because slashes are rejected, a name can only ever point at a
        // direct child of its folder.
        if (Regex("[\\\\/:*?\"<>|]").containsMatchIn(s)) return "名稱不能有 \\ / : * ? \" < > | 這些符號"
        if (s.length > 120) return "名稱太長"
        return null
    }

    /**
     * Keys: n is the name, d says whether it is a folder, t is the last-modified time in
     * milliseconds. Folders get c (the child count) and files get s (the size). p holds the full
     * path only when withPath is set.
     */
    private fun info(f: File, withPath: Boolean = false) = JSONObject()
        .put("n", f.name)
        .put("d", f.isDirectory)
        .put("t", f.lastModified())
        .apply {
            if (f.isDirectory) {
                // 子項數不算隱藏檔；讀不到時記 -1。
                put("c", f.list()?.count { !it.startsWith(".") } ?: -1)
            } else put("s", f.length())
            if (withPath) put("p", f.path)
        }

    @JavascriptInterface
    fun list(path: String): String = try {
        // The "perm" error lets the page know it should call ask().
        if (!granted()) JSONObject().put("err", "perm").toString() else {
            val dir = safe(path)
            // listFiles gives null when the folder cannot be read, which becomes the error below.
            val children = dir.listFiles()
            if (children == null) JSONObject().put("path", dir.path)
                .put("err", "這個資料夾不能讀取（Android 不讓 App 看別的 App 的資料夾）").toString()
            else {
                val arr = JSONArray()
                // Hidden entries are dropped. Folders come first because false sorts before true;
                // within each group, names follow the collator.
                children.filter { !it.name.startsWith(".") }
                    .sortedWith(compareBy<File> { !it.isDirectory }.thenComparator { a, b -> zh.compare(a.name, b.name) })
                    .forEach { arr.put(info(it)) }
                JSONObject().put("path", dir.path).put("root", root.path).put("items", arr).toString()
            }
        }
    } catch (e: Exception) {
        // Any failure, including a path rejected by safe(), becomes the err field.
        JSONObject().put("err", e.message ?: "讀取失敗").toString()
    }

    @JavascriptInterface
    fun mkdir(dir: String, name: String): String = try {
        // An empty string means success; any other value is a message to show. A badName message
        // returns before the file system is touched.
        badName(name) ?: run {
            val f = File(safe(dir), name.trim())
            when {
                f.exists() -> "已經有同名的「${f.name}」"
                f.mkdir() -> ""
                else -> "建不起來（可能沒有權限）"
            }
        }
    } catch (e: Exception) { e.message ?: "建立失敗" }

    @JavascriptInterface
    fun rename(path: String, name: String): String = try {
        badName(name) ?: run {
            val f = safe(path)
            // Comparing with root is reliable because safe() has already made f canonical.
            if (f == root) "最上層不能改名"
            else {
                val dst = File(f.parentFile, name.trim())
                when {
                    // Renaming to the same name counts as success without any call.
                    dst.name == f.name -> ""
                    dst.exists() -> "已經有同名的「${dst.name}」"
                    f.renameTo(dst) -> ""
                    else -> "改不了名（可能沒有權限）"
                }
            }
        }
    } catch (e: Exception) { e.message ?: "改名失敗" }

    /**
     * 批次搬運/刪除在背景跑，先丟一個 id 回來；做完後靠 __apkFs 回推結果。
     *
     *  copy/move：dest 必須是資料夾；同一個資料夾裡「移動」= 什麼都不做。
     *  delete   ：直接刪，不進資源回收筒。
     */
    @JavascriptInterface
    fun job(op: String, pathsJson: String, dest: String): String {
        // The id goes back before the work starts; the outcome arrives later through done() under
        // the same id.
        val id = "j" + (++seq)
        io.execute {
            val failed = JSONArray(); var ok = 0
            try {
                val paths = JSONArray(pathsJson)
                // A single bad path aborts the whole job in the outer catch, so no file is touched
                // and ok stays 0.
                val files = (0 until paths.length()).map { safe(paths.getString(it)) }
                val dst = if (op == "delete") null else safe(dest)
                if (dst != null && !dst.isDirectory) throw IllegalArgumentException("目的地不是資料夾")
                for (f in files) try {
                    if (!f.exists()) throw IllegalStateException("找不到")
                    if (f == root) throw IllegalStateException("最上層不能動")
                    when (op) {
                        "copy", "move" -> {
                            // Refuses to put a folder inside itself or a descendant, for example
                            // moving /x/A into /x/A/B.
                            if (f.isDirectory && (dst == f || dst!!.path.startsWith(f.path + "/")))
                                throw IllegalStateException("不能放進自己裡面")
                            // Moving into the folder it already sits in counts as done without
                            // touching the file.
                            if (op == "move" && f.parentFile == dst) { ok++; continue }
                            // unique() picks an unused name, so a copy or move never lands on an
                            // existing entry.
                            val target = unique(dst!!, f.name, f.isDirectory)
                            if (op == "copy") {
                                if (!f.copyRecursively(target)) throw IllegalStateException("複製失敗")
                            } else if (!f.renameTo(target)) {
                                // renameTo 跨不同儲存空間會失敗，退到 複製+刪除
                                if (f.copyRecursively(target)) { if (!f.deleteRecursively()) throw IllegalStateException("已複製過去，但原檔刪不掉") }
                                else throw IllegalStateException("搬不過去")
                            }
                            // Only successes are counted. A failure records "name：message" in
                            // failed and the loop goes on to the next file.
                            ok++
                        }
                        "delete" -> { if (!f.deleteRecursively()) throw IllegalStateException("刪不掉（可能沒有權限）"); ok++ }
                        else -> throw IllegalStateException("不認得的動作")
                    }
                } catch (e: Exception) { failed.put("${f.name}：${e.message ?: e.javaClass.simpleName}") }
            } catch (e: Exception) { failed.put(e.message ?: "失敗") }
            // The result is always pushed, including when the outer catch fired.
            done(id, JSONObject().put("ok", ok).put("fail", failed))
        }
        return id
    }

    /** 同名就自動改名（名稱 (2).副檔名），不默默覆蓋。 */
    private fun unique(dir: File, name: String, isDir: Boolean): File {
        var f = File(dir, name)
        if (!f.exists()) return f
        val dot = name.lastIndexOf('.')
        // Splits at the last dot unless the dot is first or the entry is a folder. Example:
        // "book.mp3", when "book.mp3" and "book (2).mp3" exist, becomes "book (3).mp3".
        val (base, ext) = if (dot <= 0 || isDir) name to "" else name.substring(0, dot) to name.substring(dot)
        var n = 2
        while (f.exists()) { f = File(dir, "$base ($n)$ext"); n++ }
        return f
    }

    /** 在手機裡找檔名；最多回 300 筆、掃過 60000 項就停。 */
    @JavascriptInterface
    fun search(dir: String, q: String): String {
        val id = "s" + (++seq)
        io.execute {
            val arr = JSONArray(); var err: String? = null; var scanned = 0
            try {
                val base = safe(dir)
                // A case-insensitive substring match; an empty query matches every entry scanned.
                val needle = q.trim().lowercase(Locale.ROOT)
                val stack = ArrayDeque<File>().apply { add(base) }
                // Depth-first search using a stack. The limits are checked only before each
                // folder, so the last folder is finished in full and the totals can go past 300 or
                // 60000.
                while (stack.isNotEmpty() && arr.length() < 300 && scanned < 60000) {
                    val d = stack.removeLast()
                    // Folders that cannot be read are skipped.
                    val kids = d.listFiles() ?: continue
                    for (f in kids) {
                        if (f.name.startsWith(".")) continue
                        scanned++
                        if (f.name.lowercase(Locale.ROOT).contains(needle)) arr.put(info(f, withPath = true))
                        // 根目錄下的 Android/ 不往下找。
                        if (f.isDirectory && !(d == root && f.name == "Android")) stack.add(f)
                    }
                }
            } catch (e: Exception) { err = e.message ?: "搜尋失敗" }
            // Any partial results found before an error are still sent, alongside err.
            val r = JSONObject().put("items", arr)
            if (err != null) r.put("err", err)
            done(id, r)
        }
        return id
    }

    private fun done(id: String, r: JSONObject) {
        // The id and the JSON text are passed as quoted JS strings, so the page receives the
        // result as a string. The && guard skips the call if no handler is defined.
        act.js("window.__apkFs && window.__apkFs(${JSONObject.quote(id)},${JSONObject.quote(r.toString())})")
    }

    /** 把選到的檔案（只限一般檔案）交給匯入流程；有錯就忽略。 */
    @JavascriptInterface
    fun open(pathsJson: String) {
        try {
            val paths = JSONArray(pathsJson)
            // Folders and missing paths are dropped silently. A path outside root throws, and the
            // catch below ignores the whole call.
            val files = (0 until paths.length()).map { safe(paths.getString(it)) }.filter { it.isFile }
            if (files.isNotEmpty()) act.incoming.fromFiles(files)
        } catch (_: Exception) {}
    }

    companion object {
        /**
         * Request code that ask() passes to requestPermissions.
         */
        const val REQ = 4711
    }
}
