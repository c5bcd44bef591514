/*
 * Drives the playback service as the page and Android would. report() calls the App interface's
 * playback and then delivers the service intent it started to a single Robolectric controller.
 * That controller is reused across reports, like one running service. Assertions inspect the
 * foreground notification, its action buttons, audio focus requests and the JavaScript the
 * activity last evaluated.
 */
package com.quatato.audiobook

import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ListenServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val ctl = launch()
    private val act = ctl.get()
    private var svc: ServiceController<ListenService>? = null
    private val service get() = svc!!.get()

    /**
     * ListenService.state is static and outlives each test, so it is put back to stopped.
     */
    @After fun reset() { ListenService.state = "stopped" }

    /** The page reports its state; Android hands the intent that update sent to the service. */
    private fun report(state: String, title: String = "小王子") {
        act.api<MainActivity>("App").playback(state, title, "第一章")
        deliver(shadowOf(app).nextStartedService)
    }
    private fun deliver(i: Intent) {
        // The first intent builds and creates the service; later ones reuse it, so state carries
        // across startCommand calls.
        svc = (svc ?: Robolectric.buildService(ListenService::class.java, i).create()).withIntent(i).startCommand(0, 1)
    }
    private fun notification() = shadowOf(service).lastForegroundNotification
    /**
     * Pressing a button replays the intent saved in that action's PendingIntent, as a tap would.
     */
    private fun press(n: Notification, title: String) = deliver(shadowOf(n.actions.first { it.title == title }.actionIntent).savedIntent)
    private fun cmd(c: String) = "window.__apkCmd && window.__apkCmd(\"$c\")"
    /**
     * Calls the listener of the most recent focus request directly, standing in for the system.
     */
    private fun focus(change: Int) = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener.onAudioFocusChange(change)

    @Test fun playingShowsControlsThatReachThePage() {
        report("playing", "小王子")
        assertEquals(7101, shadowOf(service).lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.foregroundServiceType)
        val n = notification()
        assertEquals("小王子", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("上一句", "暫停", "下一句", "停止"), n.actions.map { it.title.toString() })
        press(n, "停止")
        // A button reaches the page through ListenService.onCmd and MainActivity.js.
        assertEquals(cmd("stop"), act.lastJs())
    }

    @Test fun pausedOffersPlay() {
        report("paused")
        assertEquals("繼續", notification().actions[1].title)
    }

    @Test fun focusLossPausesAndOnlyTransientLossResumes() {
        report("playing")
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(cmd("pause"), act.lastJs())
        report("paused")
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(cmd("play"), act.lastJs())
        report("playing")
        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(cmd("pause"), act.lastJs())
        report("paused")
        // After a permanent loss, regaining focus must not resume playback, so this unrelated
        // script stays the last one evaluated.
        act.js("moved on")
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals("moved on", act.lastJs())
    }

    @Test fun unpluggedHeadphonesPause() {
        report("playing")
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The broadcast is handled asynchronously, so the check polls.
        waitFor { act.lastJs() == cmd("pause") }
    }

    @Test fun stoppedTearsTheServiceDown() {
        report("playing")
        report("stopped")
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNotNull(shadowOf(app.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest)
    }

    @Test fun stoppedBeforeTheFirstStartStillEntersTheForeground() {
        act.api<MainActivity>("App").playback("playing", "小王子", "")
        // The service must still enter the foreground before stopping itself, because Android
        // requires startForeground after startForegroundService.
        report("stopped")
        assertEquals(7101, shadowOf(service).lastForegroundNotificationId)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun withoutThePagePauseShutsTheServiceDown() {
        report("playing")
        val n = notification()
        // With the activity destroyed, onCmd is null, so pause has no page to reach.
        ctl.pause().stop().destroy()
        press(n, "暫停")
        assertEquals("stopped", ListenService.state)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun updateStartsInTheForegroundOnlyWhenLeavingStopped() {
        val calls = ArrayList<String>()
        val ctx = object : ContextWrapper(app) {
            override fun startForegroundService(i: Intent): ComponentName? { calls += "fg"; return null }
            override fun startService(i: Intent): ComponentName? { calls += "start"; return null }
        }
        // Trace: playing from stopped starts in the foreground, paused and both stopped reports
        // use startService, and paused after stopped leaves stopped again, so it is foreground
        // again.
        for (s in listOf("playing", "paused", "stopped", "stopped", "paused")) ListenService.update(ctx, s, "書", "")
        assertEquals(listOf("fg", "start", "start", "fg"), calls)
    }
}
