/*
 * Hosts one full-screen WebView whose page is served from the app's own https origin, with every
 * request to that host answered locally from cached incoming files or from assets. onCreate builds
 * the speech, inbox and phone-file objects and registers them, along with the activity itself,
 * under page-visible names. It then routes ListenService commands into page JavaScript, loads
 * index.html and hands the launch intent to the inbox. onNewIntent repeats that hand-off for later
 * intents. js() is the way back into the page from any thread, and onDestroy detaches the command
 * hook before releasing speech and the WebView.
 */
package com.quatato.audiobook

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File
import java.net.URLConnection

/**
 * 唯一的畫面：WebView 從 App 自己的 assets 載入 index.html，
 * 並把朗讀、收書、手機檔案與播放控制以 JavaScript 介面交給網頁。
 */
class MainActivity : Activity() {
    lateinit var web: WebView
    private lateinit var speech: Speech
    lateinit var incoming: Incoming

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            // A non-null response from serve replaces the network load, so assets and received
            // files share one https origin; null leaves the request to the WebView's default
            // handling.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest) = serve(req.url)
        }
        speech = Speech(this)
        incoming = Incoming(this)
        // 網頁看到的名稱：Tts（朗讀）、Inbox（收到的書）、Files（手機檔案）、App（播放狀態）
        web.addJavascriptInterface(speech, "Tts")
        web.addJavascriptInterface(incoming, "Inbox")
        web.addJavascriptInterface(PhoneFiles(this), "Files")
        web.addJavascriptInterface(this, "App")
        // Service commands become calls to window.__apkCmd; the && guard makes the call a no-op
        // until the page has defined that function.
        ListenService.onCmd = { c -> js("window.__apkCmd && window.__apkCmd(\"$c\")") }
        setContentView(web)
        web.loadUrl(ORIGIN + "index.html")
        // The launching intent is handled here. Later intents arrive through onNewIntent, which
        // also calls setIntent so getIntent stays current.
        incoming.handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        incoming.handle(intent)
    }

    /** 在 UI 執行緒對網頁執行 JavaScript（背景執行緒也會呼叫）。 */
    fun js(code: String) = runOnUiThread { web.evaluateJavascript(code, null) }

    /** 網頁回報播放狀態（playing / paused / stopped）給通知列與鎖定畫面。 */
    @JavascriptInterface
    fun playback(state: String, title: String, sub: String) = ListenService.update(this, state, title, sub)

    /** 同一個 https 來源：/incoming/<名稱> 取自 cache/incoming，其餘取自 assets。 */
    private fun serve(u: Uri): WebResourceResponse? {
        if (u.host != HOST) return null
        val path = u.path ?: "/"
        // Any exception, such as an asset that does not exist, yields null instead of a response.
        return try {
            if (path.startsWith("/incoming/")) {
                // Only the last path segment is used, so /incoming/a/b.txt looks up b.txt directly
                // inside incoming.dir.
                val f = File(incoming.dir, path.substringAfterLast('/'))
                if (f.isFile) WebResourceResponse(mime(f.name), null, f.inputStream()) else null
            } else WebResourceResponse(mime(path), "UTF-8", assets.open(path.trimStart('/')))
        } catch (_: Exception) { null }
    }

    /**
     * Names whose type cannot be guessed from the extension are served as
     * application/octet-stream.
     */
    private fun mime(name: String) = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    override fun onDestroy() {
        // Cleared before teardown so a notification command arriving now does not reach a WebView
        // that is being destroyed.
        ListenService.onCmd = null
        speech.shutdown()
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val HOST = "appassets.androidplatform.net"
        const val ORIGIN = "https://$HOST/"
    }
}
