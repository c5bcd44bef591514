/*
 * Tests the Files interface against Robolectric's external storage root. state, list, mkdir and
 * rename answer directly with JSON or a message string. job and search return an id and report
 * later through window.__apkFs, which result() waits for and unpacks. Test files are created under
 * the canonical root with put, and path lists are passed as JSON arrays. open feeds phone files
 * into the same inbox that shares use.
 */
package com.quatato.audiobook

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneFilesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Canonical form, because the assertions compare it with paths the interface returns.
     */
    private val root = Environment.getExternalStorageDirectory().canonicalFile.apply { mkdirs() }
    init { ShadowEnvironment.addExternalDir("sd") } // Robolectric's isExternalStorageManager() needs one
    private val act = launch().get()
    private val files = act.api<PhoneFiles>("Files")

    private fun put(path: String, text: String = "x") = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }
    private fun paths(vararg f: File) = JSONArray(f.map { it.path }).toString()
    private fun names(items: JSONArray) = (0 until items.length()).map { items.getJSONObject(it).getString("n") }

    /** Waits for the __apkFs callback of a job or search id and returns its result. */
    private fun result(id: String): JSONObject {
        val head = "window.__apkFs && window.__apkFs(\"$id\","
        waitFor { act.lastJs()?.startsWith(head) == true }
        // The callback's second argument is a JSON string literal. Wrapping it in brackets lets
        // JSONArray unquote it, and the unquoted text is then parsed as the result object.
        return JSONObject(JSONArray("[" + act.lastJs()!!.removePrefix(head).removeSuffix(")") + "]").getString(0))
    }

    @Test fun permissionStateAndAsk() {
        // With full access, state reports ok, the root path and the SDK level Robolectric runs.
        assertEquals(JSONObject().put("ok", true).put("root", root.path).put("sdk", 35).toString(), files.state())
        // Setting the app op to errored withdraws all-files access, which both state and list must
        // reflect.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(JSONObject(files.state()).getBoolean("ok"))
        assertEquals("{\"err\":\"perm\"}", files.list(""))
        files.ask()
        val i: Intent = shadowOf(act).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.action)
        // ask opens the system all-files-access settings page for this package.
        assertEquals(Uri.parse("package:com.quatato.audiobook"), i.data)
    }

    @Test fun listPutsFoldersFirstWithoutHiddenFiles() {
        put("a.txt"); put("z/one.txt"); put("z/.nomedia"); put(".hidden")
        val r = JSONObject(files.list(""))
        assertEquals(root.path, r.getString("path"))
        // Folders come before files, and dot-named entries are left out of the listing.
        assertEquals(listOf("z", "a.txt"), names(r.getJSONArray("items")))
        // c counts z's visible children: .nomedia is hidden, so only one.txt counts.
        assertEquals(1, r.getJSONArray("items").getJSONObject(0).getInt("c"))
    }

    @Test fun mkdirAndRename() {
        // Surrounding spaces are trimmed, and an empty string means success.
        assertEquals("", files.mkdir(root.path, " 新資料夾 "))
        assertTrue(File(root, "新資料夾").isDirectory)
        assertEquals("", files.rename(File(root, "新資料夾").path, "書"))
        assertTrue(File(root, "書").isDirectory)
        assertFalse(File(root, "新資料夾").exists())
        // Each rule has its own message: blank names, the name .., characters not allowed in file
        // names, and an existing entry.
        assertEquals("名稱不能空白", files.mkdir(root.path, "  "))
        assertEquals("不能用這個名稱", files.rename(File(root, "書").path, ".."))
        assertEquals("名稱不能有 \\ / : * ? \" < > | 這些符號", files.mkdir(root.path, "a:b"))
        assertEquals("已經有同名的「書」", files.mkdir(root.path, "書"))
    }

    @Test fun copyMoveAndDeleteJobs() {
        val a = put("a.txt", "甲"); val b = put("b.txt"); val dest = File(root, "d").apply { mkdir() }
        var r = result(files.job("copy", paths(a), dest.path))
        assertEquals(1, r.getInt("ok")); assertEquals("甲", File(dest, "a.txt").readText()); assertTrue(a.exists())
        r = result(files.job("move", paths(b), dest.path))
        assertEquals(1, r.getInt("ok")); assertTrue(File(dest, "b.txt").exists()); assertFalse(b.exists())
        r = result(files.job("delete", paths(dest), ""))
        assertEquals(1, r.getInt("ok")); assertFalse(dest.exists())
    }

    @Test fun jobRules() {
        val a = put("a.txt"); val dir = put("my.dir/in.txt").parentFile!!; val dest = File(root, "d").apply { mkdir() }
        put("d/a.txt"); put("d/my.dir/old.txt")
        result(files.job("copy", paths(a, dir), dest.path))
        // On a name clash, files get (2) before the extension, while folders get it after the
        // whole name, so my.dir becomes my.dir (2).
        assertTrue(File(dest, "a (2).txt").exists()); assertTrue(File(dest, "my.dir (2)/in.txt").exists())
        var r = result(files.job("copy", paths(dir), File(dir, "sub").apply { mkdir() }.path))
        // Copying a folder into its own subfolder is refused, and the reason is listed in fail.
        assertEquals("my.dir：不能放進自己裡面", r.getJSONArray("fail").getString(0))
        r = result(files.job("move", paths(a, File(root, "gone.txt")), root.path))
        // Moving a file into the folder it already sits in counts as ok and leaves it in place,
        // while a missing source is listed in fail.
        assertEquals(1, r.getInt("ok")); assertTrue(a.exists())
        assertEquals("gone.txt：找不到", r.getJSONArray("fail").getString(0))
    }

    @Test fun pathsOutsideTheRootAreRefused() {
        val refused = "只能管理手機的內部儲存空間"
        // A sibling whose path merely starts with the root's path must be refused, just like a ..
        // escape.
        assertEquals(refused, JSONObject(files.list(root.path + "/..")).getString("err"))
        assertEquals(refused, JSONObject(files.list(root.path + "x")).getString("err"))
        val r = result(files.job("delete", paths(put("a.txt"), File(root.path + "/../x")), ""))
        // One path outside the root fails the whole job: ok is 0, and the file inside the root is
        // not deleted either.
        assertEquals(0, r.getInt("ok")); assertEquals(refused, r.getJSONArray("fail").getString(0))
        assertTrue(File(root, "a.txt").exists())
    }

    @Test fun searchIsCaseInsensitiveAndSkipsAndroid() {
        put("Books/Story.TXT"); put("Android/data/story.txt"); put("story-b.txt"); put("other.txt")
        val items = result(files.search("", "STORY")).getJSONArray("items")
        // Matching ignores case, and nothing under Android/ is found.
        assertEquals(setOf("Story.TXT", "story-b.txt"), names(items).toSet())
        assertEquals(File(root, "Books/Story.TXT").path, items.getJSONObject(names(items).indexOf("Story.TXT")).getString("p"))
    }

    @Test fun openQueuesPhoneFilesAsBooks() {
        files.open(paths(put("書.txt", "一本手機裡的書。"), File(root, "nowhere")))
        waitFor { act.lastJs() == INCOMING_JS }
        val items = JSONArray(act.api<Incoming>("Inbox").take())
        // The path that does not exist adds nothing, leaving one queued item.
        assertEquals(1, items.length())
        assertEquals("書.txt", items.getJSONObject(0).getString("name"))
    }
}
