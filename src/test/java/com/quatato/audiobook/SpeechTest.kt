/*
 * Checks the Tts interface against Robolectric's TextToSpeech shadow, finishing engine setup by
 * hand through init() wherever speech is expected. It covers which voices are listed and in what
 * order, and utterance ids with rate clamping. It also covers the single fallback entry, refusal
 * before setup, and how end callbacks reach the page and clear the speaking flag.
 */
package com.quatato.audiobook

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val act = launch().get()
    private val tts = act.api<Speech>("Tts")
    private val engine get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun voice(name: String, l: Locale, net: Boolean = false) =
        ShadowTextToSpeech.addVoice(Voice(name, l, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, net, emptySet()))
    private fun init() = engine.onInitListener.onInit(TextToSpeech.SUCCESS)
    /**
     * Reads the rate the engine last received, which the tests show as the clamped speed times
     * 100.
     */
    private fun rate() = ReflectionHelpers.getField<Bundle>(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams").getInt("rate")

    @Test fun listsChineseVoicesInOrder() {
        voice("tw-local-b", Locale.TAIWAN); voice("tw-net", Locale.TAIWAN, net = true); voice("tw-cmn-a", Locale("cmn", "TW"))
        voice("hk-yue", Locale("yue", "HK")); voice("cn-net", Locale.CHINA, net = true); voice("cmn-plain", Locale("cmn"))
        voice("en-us", Locale.US)
        init()
        assertEquals("window.__apkVoices && window.__apkVoices()", act.lastJs())
        val list = JSONArray(tts.voicesJson())
        val got = (0 until list.length()).map { list.getJSONObject(it).let { o -> o.getString("name") + "/" + o.getString("lang") } }
        // Only Chinese voices are kept, and cmn and yue locales are reported as zh. zh-TW comes
        // first, local voices before network ones and then by name. The bare zh voice follows,
        // then zh-HK and zh-CN, and en-us is dropped.
        assertEquals(listOf("tw-cmn-a/zh-TW", "tw-local-b/zh-TW", "tw-net/zh-TW", "cmn-plain/zh", "hk-yue/zh-HK", "cn-net/zh-CN"), got)
    }

    @Test fun speaksWithFreshIdsAtClampedRate() {
        init()
        // Ids count up from u1, one per utterance.
        assertEquals("u1", tts.speak("第一句。", "", 5f))
        assertEquals("第一句。", engine.lastSpokenText)
        // Trace: 5 is clamped down to 3 and sent as 300; further on, 0.1 is raised to 0.3 and sent
        // as 30.
        assertEquals(300, rate())
        assertEquals("u2", tts.speak("第二句。", "", 0.1f))
        assertEquals("第二句。", engine.lastSpokenText)
        assertEquals(30, rate())
        assertTrue(tts.speaking)
        tts.stop()
        assertFalse(tts.speaking)
    }

    @Test fun fallsBackToOneItemOnlyWhenTaiwanChineseIsAvailable() {
        init()
        // With no voices, a single zh-TW entry appears only once the engine reports that locale as
        // available.
        assertEquals("[]", tts.voicesJson())
        ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN)
        val list = JSONArray(tts.voicesJson())
        assertEquals(1, list.length())
        assertEquals("zh-TW", list.getJSONObject(0).getString("lang"))
    }

    @Test fun speaksNothingBeforeTheEngineIsReady() {
        // Before onInit, speak returns an empty id and the engine is never called.
        assertEquals("", tts.speak("太早了", "", 1f))
        assertNull(engine.lastSpokenText)
        assertEquals("[]", tts.voicesJson())
    }

    @Test fun onlyTheNewestEndClearsSpeaking() {
        init()
        tts.speak("一", "", 1f); tts.speak("二", "", 1f)
        // The end of an older id is still passed to the page, but speaking stays true while u2 is
        // pending.
        engine.utteranceProgressListener.onStop("u1", true)
        assertEquals("window.__apkTtsEnd && window.__apkTtsEnd(\"u1\")", act.lastJs())
        assertTrue(tts.speaking)
        engine.utteranceProgressListener.onDone("u2")
        assertEquals("window.__apkTtsEnd && window.__apkTtsEnd(\"u2\")", act.lastJs())
        assertFalse(tts.speaking)
    }

    @Test fun aRejectedRequestEndsAtOnce() {
        init()
        // Shutting the engine down makes it refuse the request, so the page is told at once that
        // the id ended.
        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown()
        val id = tts.speak("引擎不收這句", "", 1f)
        assertFalse(tts.speaking)
        assertEquals("window.__apkTtsEnd && window.__apkTtsEnd(\"$id\")", act.lastJs())
    }
}
