/*
 * Keeps a foreground media-playback notification and a MediaSession in step with playback state
 * that the app publishes through the companion's static fields, and routes transport commands back
 * to the app through the onCmd callback. The app calls update, which stores state, title and sub
 * and starts the service; onStartCommand then rebuilds the notification, takes audio focus when
 * playing and registers the noisy receiver. Commands from notification buttons, the session,
 * headphone unplugging and focus changes all pass through send, which handles focus before handing
 * off to onCmd, or tears the service down itself when no callback is set. shutdown releases the
 * receiver and focus and stops the service; onDestroy also releases the session.
 */
package com.quatato.audiobook

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.IBinder

class ListenService : Service() {

    private lateinit var am: AudioManager
    private var session: MediaSession? = null
    private var focus: AudioFocusRequest? = null
    /**
     * True after a granted request or a focus gain, so grabFocus skips asking again while it is
     * set.
     */
    private var hasFocus = false
    /**
     * Set only when a transient loss paused active playback, so that only that pause is undone
     * when focus returns.
     */
    private var pausedByFocus = false
    /**
     * Guards the receiver so it is registered at most once and unregistered only when registered.
     */
    private var noisyOn = false

    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Pauses only while playing, so an unplug during a pause sends no command.
            if (i.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY && state == "playing") send("pause")
        }
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { f ->
        when (f) {
            // A permanent loss clears pausedByFocus, so a later gain does not resume playback.
            AudioManager.AUDIOFOCUS_LOSS -> { hasFocus = false; pausedByFocus = false; if (state == "playing") send("pause") }
            // Because the request sets setWillPauseWhenDucked(true), ducking arrives here and
            // pauses like a transient loss rather than lowering volume.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { hasFocus = false; if (state == "playing") { pausedByFocus = true; send("pause") } }
            AudioManager.AUDIOFOCUS_GAIN -> {
                hasFocus = true
                // Resumes only if focus caused the pause and the app still reports "paused"; a
                // user pause in between changes nothing.
                if (pausedByFocus && state == "paused") send("play")
                pausedByFocus = false
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        am = getSystemService(AUDIO_SERVICE) as AudioManager
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CH, "聽書播放", NotificationManager.IMPORTANCE_LOW).apply {
                description = "聽書時通知列與鎖定畫面的播放控制"
                setShowBadge(false)
            })
        // Session callbacks reuse send, so lock-screen and media-button controls behave like the
        // notification buttons.
        session = MediaSession(this, "AudioBook").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = send("play")
                override fun onPause() = send("pause")
                override fun onSkipToNext() = send("next")
                override fun onSkipToPrevious() = send("prev")
                override fun onStop() = send("stop")
            })
            setSessionActivity(openApp())
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Button intents built by cmd only forward their command; the notification is rebuilt
        // later, when the app answers with update.
        if (intent?.action == ACT_CMD) {
            intent.getStringExtra("c")?.let { send(it) }
            return START_NOT_STICKY
        }
        // A "stopped" update is only sent while the service runs, and it ends up here to tear
        // down. A start by startForegroundService still owes startForeground, even when stopped.
        if (state == "stopped") { try { startForeground(NID, build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) } catch (e: Exception) {}; shutdown(); return START_NOT_STICKY }
        if (state == "playing") grabFocus()
        val n = build()
        // startForeground can throw when the start is not allowed; plain notify still shows the
        // controls.
        try {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } catch (e: Exception) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NID, n)
        }
        if (!noisyOn) {
            registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            noisyOn = true
        }
        return START_NOT_STICKY
    }

    private fun send(c: String) {
        // Clearing pausedByFocus stops a later focus gain from issuing a second play.
        if (c == "play") { pausedByFocus = false; grabFocus() }
        val cb = onCmd
        // With no callback, stop and pause end the service outright, while next, prev and play are
        // dropped.
        if (cb != null) cb(c)
        else if (c == "stop" || c == "pause") { state = "stopped"; shutdown() }
    }

    private fun grabFocus() {
        if (hasFocus) return
        // The request is built once and cached in focus, so abandonAudioFocusRequest gets the same
        // object that was requested.
        val r = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(focusListener)
            .build().also { focus = it }
        // Any result other than granted leaves hasFocus false, so the next play asks again.
        hasFocus = am.requestAudioFocus(r) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun openApp() = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Each button uses its own request code; intents that differ only in extras would otherwise
     * share one PendingIntent and all carry the last command.
     */
    private fun cmd(c: String, req: Int) = PendingIntent.getService(this, req,
        Intent(this, ListenService::class.java).setAction(ACT_CMD).putExtra("c", c),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun buildAct(icon: Int, label: String, c: String, req: Int): Notification.Action {
        return Notification.Action.Builder(Icon.createWithResource(this, icon), label, cmd(c, req)).build()
    }

    private fun build(): Notification {
        val playing = state == "playing"
        session!!.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, sub.ifEmpty { "有聲讀書" })
            .putString(MediaMetadata.METADATA_KEY_ALBUM, "晨光-有聲讀書")
            .build())
        session!!.setPlaybackState(PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE
                or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP
                or PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build())
        val ni = Notification.Builder(this, CH).setSmallIcon(R.drawable.ic_stat_listen)
            .setContentTitle(title).setContentText(if (playing) sub.ifEmpty { "正在念給你聽" } else "已暫停　$sub")
            .setContentIntent(openApp()).setOngoing(playing).setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        ni.setCategory(Notification.CATEGORY_TRANSPORT)
        val pp = buildAct(android.R.drawable.ic_media_previous, "上一句", "prev", 1)
        val pl = if (playing) buildAct(android.R.drawable.ic_media_pause, "暫停", "pause", 2)
                 else buildAct(android.R.drawable.ic_media_play, "繼續", "play", 3)
        val nx = buildAct(android.R.drawable.ic_media_next, "下一句", "next", 4)
        val st = buildAct(android.R.drawable.ic_menu_close_clear_cancel, "停止", "stop", 5)
        ni.addAction(pp).addAction(pl).addAction(nx).addAction(st)
        ni.setDeleteIntent(cmd("stop", 6))
        // Compact view shows actions 0, 1 and 2, that is previous, play/pause and next; stop
        // appears only when expanded.
        ni.setStyle(Notification.MediaStyle().setMediaSession(session!!.sessionToken).setShowActionsInCompactView(0, 1, 2))
        return ni.build()
    }

    private fun shutdown() {
        // Unregistering can throw if the receiver is already gone; the error is swallowed and the
        // flag is reset anyway.
        if (noisyOn) { try { unregisterReceiver(noisy) } catch (e: Exception) {} ; noisyOn = false }
        focus?.let { am.abandonAudioFocusRequest(it) }
        hasFocus = false
        pausedByFocus = false
        // Removes the notification before stopSelf, so no stale controls remain.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Clearing onCmd sends later commands down the no-callback path in send, which stops
        // instead of calling into the removed task.
        onCmd = null
        state = "stopped"
        shutdown()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Repeats the receiver and focus cleanup for a destroy that did not pass through shutdown.
        if (noisyOn) { try { unregisterReceiver(noisy) } catch (e: Exception) {} ; noisyOn = false }
        focus?.let { am.abandonAudioFocusRequest(it) }
        session?.release(); session = null
        super.onDestroy()
    }
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACT_UPDATE = "update"
        private const val ACT_CMD = "cmd"
        private const val CH = "listen"
        private const val NID = 7101
        @Volatile var state: String = "stopped"
        @Volatile var title: String = ""
        @Volatile var sub: String = ""
        @Volatile var onCmd: ((String) -> Unit)? = null

        /**
         * Example: going from "stopped" to "playing" uses startForegroundService; "playing" to
         * "paused" uses startService; "stopped" to "stopped" starts nothing, so a stopped service
         * is not launched just to tear down. Start failures are swallowed and the stored fields
         * remain updated.
         */
        fun update(ctx: Context, st: String, t: String, s: String) {
            val was = state
            state = st; title = t; sub = s
            val intent = Intent(ctx, ListenService::class.java).setAction(ACT_UPDATE)
            if (st == "stopped") {
                if (was != "stopped") try { ctx.startService(intent) } catch (e: Exception) {}
            } else {
                try {
                    if (was == "stopped") ctx.startForegroundService(intent)
                    else ctx.startService(intent)
                } catch (e: Exception) {}
            }
        }
    }
}
