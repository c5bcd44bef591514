/*
 * Wraps the Android text-to-speech engine for a web page. Creating the object starts engine setup,
 * and onInit later sets the ready flag and installs the progress listener, so every call from the
 * page does nothing until then. The page fetches voices with voicesJson, then calls speak and
 * stop. Each utterance gets an id of "u" plus a running counter, and ended reports every finished
 * id to the page.
 */
package com.quatato.audiobook

import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * 系統 TTS 引擎包裝：列出中文語音、朗讀，並把朗讀結束事件回報前端。
 */
class Speech(private val act: MainActivity) : TextToSpeech.OnInitListener {
    /**
     * Passing this as the init listener means onInit runs later, not during construction.
     */
    private val tts = TextToSpeech(act.applicationContext, this)
    @Volatile private var ready = false
    /**
     * Written from the utterance callbacks and read from the page, hence volatile.
     */
    @get:JavascriptInterface @Volatile var speaking = false
        private set
    /**
     * Counter behind the newest utterance id; only that id may clear speaking.
     */
    @Volatile private var n = 0

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        ready = true
        try {
            // 朗讀也算媒體：走媒體音量、不被當通話處理
            tts.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
        } catch (_: Exception) {
            // 部分引擎不支援，忽略（預設屬性仍可朗讀）
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) { speaking = true }
            override fun onDone(id: String?) = ended(id)
            @Deprecated("舊版介面，仍要實作")
            override fun onError(id: String?) = ended(id)
            override fun onError(id: String?, code: Int) = ended(id)
            override fun onStop(id: String?, interrupted: Boolean) = ended(id)
        })
        // 引擎就緒後回前端語音清單
        act.js("window.__apkVoices && window.__apkVoices()")
    }

    private fun ended(id: String?) {
        // Example: speak is called twice, giving u1 and then u2. When u1's stop callback arrives,
        // n is already 2, so speaking stays true. The page still receives "u1" and must compare
        // ids itself.
        if (id == "u$n") speaking = false
        act.js("window.__apkTtsEnd && window.__apkTtsEnd(\"${id ?: ""}\")")
    }

    /** 語言標籤→中文語音標籤（zh / zh-地區，cmn 視同 zh；粵語為 zh-HK）；其餘不列 */
    private fun zhLang(l: Locale): String? {
        val lang = l.language.lowercase()
        val region = l.country.uppercase()
        return when {
            lang == "cmn" || lang == "zh" -> if (region.isEmpty()) "zh" else "zh-$region" // cmn-Hans-CN→zh-CN、cmn-Hant-TW→zh-TW
            lang == "yue" -> "zh-HK"                                   // 粵語
            else -> null
        }
    }

    /** 中文語音清單→JSON（TW 優先、需網路的靠後、其餘依名稱排序）。 */
    @JavascriptInterface
    fun voicesJson(): String {
        val arr = JSONArray()
        if (ready) {
            val voices: Set<Voice>? = try {
                tts.voices
            } catch (_: Exception) {
                // 取得語音失敗時當作沒有語音
                null
            }
            (voices ?: emptySet()).mapNotNull { v ->
                val lang = zhLang(v.locale) ?: return@mapNotNull null
                v to lang
            }
                .sortedWith(compareBy({ !it.second.endsWith("TW") }, { it.first.isNetworkConnectionRequired }, { it.first.name }))
                .forEach { (v, lang) ->
                    arr.put(
                        JSONObject().put("name", v.name).put("lang", lang)
                            .put("net", v.isNetworkConnectionRequired)
                    )
                }
            // Only runs when no Chinese voice was listed.
            if (arr.length() == 0 &&
                tts.isLanguageAvailable(Locale.TAIWAN) >= TextToSpeech.LANG_AVAILABLE
            ) {
                // 沒列出任何語音但裝置支援繁中：給一個通用項讓前端有東西可選、照常朗讀
                arr.put(
                    JSONObject().put("name", "手機預設中文語音").put("lang", "zh-TW").put("net", false)
                )
            }
        }
        return arr.toString()
    }

    /** 以指定語音($voice 為引擎語音名，找不到改用 zh-TW 語言) + 速度 rate 朗讀。
     *  回傳 utteranceId；朗讀結束時透過 __apkTtsEnd 通知前端。 */
    @JavascriptInterface
    fun speak(text: String, voice: String, rate: Float): String {
        if (!ready) return ""
        // The flag and counter are set after stopping, so the new utterance gets a fresh id. A
        // late stop callback for the old id then cannot clear the flag.
        tts.stop()
        val pick = try { tts.voices?.firstOrNull { it.name == voice } } catch (_: Exception) { null }
        // If the voice name is not found, the engine's default zh-TW voice is used.
        if (pick != null) tts.voice = pick else tts.language = Locale.TAIWAN
        // Example: a rate of 5 becomes 3.0, and 0.1 becomes 0.3.
        tts.setSpeechRate(rate.coerceIn(0.3f, 3.0f))
        speaking = true
        n++
        val id = "u$n"
        // QUEUE_FLUSH 替換上一段（隱式：stop 已清空，這裡直接 speak 即取代）
        // A request the engine rejects gets no callbacks, so it ends here at once.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) ended(id)
        // The page gets an empty string only when the engine is not ready.
        return id
    }

    @JavascriptInterface
    fun stop() {
        if (!ready) return
        tts.stop()
        // Clears the flag directly rather than waiting for the stop callback.
        speaking = false
    }

    /**
     * Not exposed to the page. After shutdown, this engine cannot speak again.
     */
    fun shutdown() {
        try { tts.shutdown() } catch (_: Exception) {}
    }
}
