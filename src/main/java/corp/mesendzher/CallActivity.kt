/*
 * Runs a LiveKit voice and video call screen for both one-to-one calls and conferences, chosen by
 * the "kind" intent extra. onCreate binds the views, lays out the circular video panes and starts
 * a background listener for server CallEnded events. It then calls connect(), either directly or
 * after the microphone permission is granted; connect() builds the Room with audio settings read
 * from the session, sets the audio route and starts collecting room events. The audio mode, the
 * output device, the gain and the microphone state are reapplied several times: after connecting,
 * on resume and on regaining window focus. Conference reactions travel as small JSON on/off
 * transitions over the data channel into a per-user map that renderReactions counts. finishCall
 * and onDestroy tear down the event stream, the coroutine job, the room and the audio state.
 */
package corp.mesendzher

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Outline
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import corp.mesendzher.addPeople as addPeopleTask

/** экран звонка/конференции на LiveKit */
class CallActivity : ComponentActivity() {

    /**
     * Single large pane that draws every track in remoteTracks; hideRemotePane hides it once the
     * last track is removed.
     */
    private lateinit var remoteView: TextureViewRenderer
    /**
     * Own camera preview; attachLocal adds the local camera track to it.
     */
    lateinit var localView: TextureViewRenderer
    private lateinit var statusView: TextView
    private lateinit var titleView: TextView
    private lateinit var peopleView: TextView
    private lateinit var btnMic: Button
    private lateinit var btnCam: Button
    private lateinit var btnSpeaker: Button
    private lateinit var btnEar: Button

    /**
     * Assigned inside connect() before r.connect is awaited, so it can be non-null even when
     * connecting fails; every user of it returns early or uses ?. while it is null.
     */
    private var room: Room? = null
    val tones = CallTones()
    private var eventsJob: Job? = null
    /**
     * Set only after both initVideoRenderer attempts in connect(); attachLocal and attachRemote do
     * nothing until then.
     */
    private var renderersReady = false
    /**
     * Stream started in listenHangup; both finishCall and onDestroy stop it.
     */
    private var signal: EventStream? = null
    /**
     * Set only by the hang-up button, which makes onDestroy also send a server hangup.
     */
    private var userHang = false
    /**
     * Latches true once any remote participant has been seen. refreshPeople therefore ends a p2p
     * call only after a peer has left, not while the caller is still waiting for one.
     */
    private var hadPeer = false

    /**
     * Defaults to "p2p" when the extra is absent; only the value "conference" changes behaviour in
     * this class.
     */
    private val kind: String get() = intent.getStringExtra("kind") ?: "p2p"
    /**
     * Blank when absent; a blank id skips ignoreCall and every server hangup call.
     */
    private val myCallId: String get() = intent.getStringExtra("callId") ?: ""
    /** разрешена ли камера; по умолчанию — да везде, кроме конференции */
    private val camAllowed: Boolean get() = intent.getBooleanExtra("canCamera", kind != "conference")
    /**
     * When blank, the members dialog shows a toast and the invite dialog returns without doing
     * anything.
     */
    private val conferenceId: String get() = intent.getStringExtra("conferenceId") ?: ""
    /**
     * True in a conference when createdBy equals the session user id, or when createdBy is missing
     * or blank and the camera is allowed. Example: a conference with no createdBy and
     * canCamera=true counts as owned. Without canCamera, camAllowed defaults to false for a
     * conference, so the user is not the owner.
     */
    private val isConfOwner: Boolean
        get() = kind == "conference" &&
            (intent.getStringExtra("createdBy") == sess.userId ||
             (intent.getStringExtra("createdBy").isNullOrBlank() && camAllowed))
    /**
     * Remote video tracks currently shown; attachRemote adds remoteView as a renderer to each one,
     * and hideRemote removes a track from the list.
     */
    val remoteTracks = mutableListOf<VideoTrack>()

    /**
     * toggleCam reads this to decide between switching the camera off and asking to switch it on.
     */
    var camOn = false
    private var muted = false
    /**
     * Starts false, so audio begins on the earpiece; it selects the gain in playGain and the mode
     * and device in grabAudio and routeAudio.
     */
    private var speakerOn = false

    /**
     * Read from the application on every access; it assumes the application object is
     * MesendzherApp.
     */
    private val sess: SessionStore get() = (application as MesendzherApp).session

    /** усиление входящего звука для текущего выхода: динамик или трубка */
    fun playGain(): Double =
        (if (speakerOn) sess.audioSpeakerGain else sess.audioEarGain).toDouble()

    /**
     * Only a grant leads to connect(); after a denial the screen stays open, unconnected, showing
     * just the status text.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) connect() else statusView.text = "Нужен микрофон"
    }
    /**
     * A grant goes through enableCamera(true), which rechecks camAllowed and needs a connected
     * room.
     */
    private val askCam = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) enableCamera(true) else Toast.makeText(this, "Камера не разрешена", Toast.LENGTH_SHORT).show()
    }

    // экран поверх блокировки, включается и не гаснет на всё время звонка
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 27 and above the activity methods are used; the window flags below are added on
        // every version as well.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_call)
        // hw-кнопки громкости управляют потоком звонка
        volumeControlStream = android.media.AudioManager.STREAM_VOICE_CALL
        titleView = findViewById(R.id.title)
        statusView = findViewById(R.id.status)
        // в конференции — панель с кнопкой участников
        if (kind == "conference") {
            findViewById<View>(R.id.confActions).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnMembers).setOnClickListener { showMembersDialog() }
        }
        peopleView = findViewById(R.id.people)
        remoteView = findViewById(R.id.remoteView)
        localView = findViewById(R.id.localView)
        btnMic = findViewById(R.id.btnMic)
        btnSpeaker = findViewById(R.id.btnSpeaker)
        btnEar = findViewById(R.id.btnEar)
        btnCam = findViewById(R.id.btnCam)
        // The reaction views are bound here because renderReactions uses the lateinit reactBar and
        // reactRow.
        btnReact = findViewById(R.id.btnReact)
        reactRow = findViewById(R.id.reactRow)
        reactBar = findViewById(R.id.reactBar)

        // круглые окна видео
        clipCircle(remoteView); clipCircle(localView)
        // layoutVideo replaces the layout params after clipping, and the layout-change listener
        // from clipCircle then refits the oval to the new size.
        layoutVideo()

        titleView.text = intent.getStringExtra("title") ?: "Звонок"
        statusView.text = "Подключение…"
        // The count starts at 1 for the local user; refreshPeople replaces it once the room is
        // connected.
        peopleView.text = "Сейчас в эфире: 1"
        findViewById<Button>(R.id.btnHang).setOnClickListener { hangup() }
        // With the initial state the microphone and earpiece are painted green and the camera red.
        paintCallButtons()
        btnMic.setOnClickListener { toggleMute() }
        // Each output button only sets the flag; routeAudio applies the mode, the device and the
        // matching gain.
        btnSpeaker.setOnClickListener { speakerOn = true; routeAudio(); paintCallButtons() }
        btnEar.setOnClickListener { speakerOn = false; routeAudio(); paintCallButtons() }
        if (camAllowed) {
            btnCam.setOnClickListener { toggleCam() }
        } else {
            // With the camera disallowed, clicks are removed but the button stays enabled, and
            // paintCallButtons paints it red because camAllowed is false.
            btnCam.setOnClickListener(null); btnCam.isClickable = false
            btnCam.isEnabled = true
        }
        // реакции — только в конференции, и реально доставляем всем участникам через data-канал LiveKit
        if (kind == "conference") {
            findViewById<View>(R.id.reactWrap).visibility = View.VISIBLE
            btnReact.setOnClickListener { showEmojiPicker() }
        }
        // начальный стиль кнопок
        paintCallButtons()

        // Started before permission and connect, so a server CallEnded can close the screen even
        // while it is still connecting or waiting for permission.
        listenHangup()

        // Without RECORD_AUDIO, connect() waits for the askMic result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) askMic.launch(Manifest.permission.RECORD_AUDIO)
        else connect()
    }

    /** раскладываем видео. p2p — большое — собеседник, своё — в углу-превью.
     *  конференция — два равных
     *  круга по центру. */
    private fun layoutVideo() {
        // In p2p the local view becomes a corner preview; in a conference both views are given the
        // same centred MATCH_PARENT params.
        val conf = kind == "conference"
        sizeVideo(remoteView, large = true, pip = false)     // собеседник/главный — большой круг по центру
        sizeVideo(localView, large = conf, pip = !conf)      // p2p — своё в маленькое превью; конференция — равный круг
    }
    private fun sizeVideo(v: android.view.View, large: Boolean, pip: Boolean) {
        // Large views fill the parent in both dimensions; others are a 108dp square, for example
        // 216 px at density 2.0.
        val lp = android.widget.FrameLayout.LayoutParams(if (large) android.view.ViewGroup.LayoutParams.MATCH_PARENT else dp(108),
                                                         if (large) android.view.ViewGroup.LayoutParams.MATCH_PARENT else dp(108))
        if (pip) {
            lp.gravity = android.view.Gravity.END or android.view.Gravity.TOP
            val m = dp(10); lp.setMargins(m, m, m, m)
        } else {
            lp.gravity = android.view.Gravity.CENTER
        }
        v.layoutParams = lp
        // The preview gets 10dp of elevation converted to pixels, for example 30f at density 3, so
        // it draws above the large pane; all other views get 0.
        v.elevation = if (pip) resources.displayMetrics.density * 10f else 0f
    }
    /**
     * The result is truncated toward zero: 108 at density 2.625 gives 283.5, which becomes 283.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /** обрезать вью в круг по его границе */
    private fun clipCircle(v: android.view.View) {
        v.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The oval spans the whole view bounds, so a square view is clipped to a circle
                // and a non-square one to an ellipse.
                outline.setOval(0, 0, view.width, view.height)
            }
        }
        v.clipToOutline = true
        // The outline is recomputed after every layout change; without this the oval would keep
        // its first size.
        v.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> v.invalidateOutline() }
    }
    private lateinit var reactBar: View; private lateinit var reactRow: LinearLayout

    /** РЕАКЦИИ — набор для конференции + состояние «кто что уже поднял». по data-каналу ходит
     *  только ПЕРЕХОД (поднял/опустил), повтор одной и той же эмоджи мгновенно снимает её
     *  (переключатель), а число — сколько участников СЕЙЧАС поднимают именно эту.
     *  карта: userId → множество активных эмоджи */
    private val emojiSet = listOf("👍", "👏", "❤️", "🔥", "😂", "😮", "🎉", "👎", "🙌", "💯", "😢", "🤔")
    /**
     * Includes the local user's own entry; empty sets are removed, so every entry holds at least
     * one emoji.
     */
    private val reactionByUser = mutableMapOf<String, MutableSet<String>>()

    /** канал событий — ждём CallEnded: гасим тоны и закрываем звонок */
    private fun listenHangup() {
        val app = application as MesendzherApp
        val stream = EventStream(app.session)
        signal = stream
        // listen runs on a daemon thread so it stays off the main thread and does not keep the
        // process alive.
        Thread {
            // Matches CallEnded for this call id or with a blank id. finishCall(false) is used
            // because the server already ended the call, and it is posted to the main thread
            // because it touches the views and the room.
            stream.listen { ev -> if (ev is ServerEvent.CallEnded && (ev.callId == myCallId || ev.callId.isBlank())) main.post { tones.stop(); finishCall(false) } }
        }.apply { isDaemon = true }.start()
    }
    /**
     * As a property initializer it exists from construction, before onCreate calls listenHangup.
     */
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    fun refreshPeople() {
        val r = room ?: return
        // The local user is added to the count: two remote participants show "Сейчас в эфире: 3".
        val n = r.remoteParticipants.size + 1
        peopleView.text = "Сейчас в эфире: $n"
        if (r.remoteParticipants.isNotEmpty()) hadPeer = true
        // Only non-conference calls end automatically, once a seen peer has left and nobody
        // remains; finishCall(true) also tells the server.
        if (kind != "conference" && hadPeer && r.remoteParticipants.isEmpty()) main.post { finishCall(true) }
    }

    /** режим звонка (MODE_IN_COMMUNICATION) и аудио-фокус; при dual-динамике на говорилке —
     *  MODE_NORMAL и поток музыки. выход выставляет routeAudio */
    private fun grabAudio() {
        val am = getSystemService(AUDIO_SERVICE) as android.media.AudioManager
        val dual = sess.audioDualSpeaker
        // MODE_NORMAL is used only when both speaker output and the dual-speaker setting are on;
        // every other combination uses communication mode.
        am.mode = if (speakerOn && dual) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
        runCatching { @Suppress("DEPRECATION")
            // The focus stream follows the same rule as the mode; a failed request is swallowed by
            // runCatching.
            am.requestAudioFocus(null, if (speakerOn && dual) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN) }
    }

    /** выбрать выход аудио по текущему флагу. dual-speaker (только на говорилке) — обычный
     *  режим MODE_NORMAL с системным выходом; обычный динамик/трубка — MODE_IN_COMMUNICATION */
    private fun routeAudio() {
        val am = getSystemService(AUDIO_SERVICE) as android.media.AudioManager
        val dual = sess.audioDualSpeaker
        if (speakerOn) {
            am.mode = if (dual) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
            // Android 12+: явно выбираем встроенный динамик; при dual — сбрасываем выбор устройства
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // Without dual-speaker, the first built-in speaker in the communication device
                // list is chosen, and nothing is set if there is none; with dual-speaker any
                // chosen device is cleared.
                if (!dual) am.availableCommunicationDevices.firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { am.setCommunicationDevice(it) }
                else runCatching { am.clearCommunicationDevice() }
            }
            // The speakerphone flag is set on every API level, alongside the device selection
            // above.
            am.isSpeakerphoneOn = true
            volumeControlStream = if (dual) android.media.AudioManager.STREAM_MUSIC else android.media.AudioManager.STREAM_VOICE_CALL
            // When audioMaxSystem is enabled, both the music and the voice-call streams are pushed
            // to their maximum; flags 0 means no volume UI is shown.
            if (sess.audioMaxSystem) {
                am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                    am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC), 0)
                am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL,
                    am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL), 0)
            }
        } else {
            // The earpiece always uses communication mode; this branch has no max-volume step.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            volumeControlStream = android.media.AudioManager.STREAM_VOICE_CALL
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                am.availableCommunicationDevices.firstOrNull { it.type == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                    ?.let { am.setCommunicationDevice(it) }
            }
            am.isSpeakerphoneOn = false
        }
        // The gain is reapplied on every route change because playGain depends on speakerOn.
        boostRemoteAudio()
    }

    private fun connect() {
        // A missing url or token closes the screen without connecting.
        val url = intent.getStringExtra("url") ?: run { finish(); return }
        val token = intent.getStringExtra("token") ?: run { finish(); return }
        // eventsJob covers the whole connect sequence and the room-event collector launched inside
        // it, so cancelling it in finishCall or onDestroy stops both.
        eventsJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                // режим аудио и настройки аудио-модуля задаём при создании клиента, ещё до connect
                val s = sess
                // The audio output type and the device-module options are read from the session
                // once here, so settings changed later apply only to the next Room.
                val r = LiveKit.create(applicationContext, overrides = LiveKitOverrides(
                    audioOptions = AudioOptions(
                        // dual-speaker — MEDIA, иначе CALL
                        audioOutputType = if (s.audioDualSpeaker) AudioType.MediaAudioType() else AudioType.CallAudioType(),
                        javaAudioDeviceModuleCustomizer = { b ->
                            b.setUseHardwareAcousticEchoCanceler(s.audioHwAec)
                            b.setUseHardwareNoiseSuppressor(s.audioHwNs)
                            b.setUseStereoOutput(s.audioStereoOut)
                        }
                    )
                ))
                // обработка микрофона по настройкам — до room.connect(), чтобы действовала с первого кадра
                r.audioTrackCaptureDefaults =
                    LocalAudioTrackOptions(
                        noiseSuppression = s.audioNs,
                        echoCancellation = s.audioEcho,
                        autoGainControl = s.audioAgc,
                        highPassFilter = s.audioHpf,
                        typingNoiseDetection = s.audioNs
                    )
                room = r
                // Renderer init failures are swallowed, and renderersReady is still set
                // afterwards.
                runCatching { r.initVideoRenderer(remoteView) }
                runCatching { r.initVideoRenderer(localView) }
                renderersReady = true
                // маршрут и фокус — ещё до подключения
                routeAudio(); grabAudio()
                // r.connect suspends until connected; any Exception it throws goes to the catch
                // below.
                r.connect(url, token)
                // микрофон по текущему состоянию, затем повторно после пауз
                r.localParticipant.setMicrophoneEnabled(!muted)
                // Together the pauses take about 1.1 s, with the mode, the route and the
                // microphone reapplied around each one; every call reads the current muted flag,
                // so a mute tapped during this time is respected.
                delay(400)
                // снова выставляем режим/маршрут/громкость, потом микрофон
                grabAudio(); routeAudio()
                r.localParticipant.setMicrophoneEnabled(!muted)
                delay(700)
                grabAudio()
                r.localParticipant.setMicrophoneEnabled(!muted)
                routeAudio()
                // This is the only people refresh in connect(); later updates depend on the
                // room-event collector.
                refreshPeople()
                // звонящему — гудки ожидания, пока собеседник не ответил
                if (intent.getBooleanExtra("waitPeer", false) && r.remoteParticipants.isEmpty()) tones.ringback()
                statusView.text = "В эфире · трубка"
                // Launched as a child of eventsJob, so it starts only after a successful connect.
                launch { collectRoomEvents(r) }
            } catch (e: Exception) {
                // Any failure leaves the screen open with the exception message, or a fallback
                // text, in the status line and in a toast.
                statusView.text = e.message ?: "не удалось подключиться"
                Toast.makeText(this@CallActivity, statusView.text, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun paintCallButtons() {
        val on = R.drawable.circle_green
        val off = R.drawable.circle_red
        val dim = R.drawable.circle_gray
        // зелёный = включено/выбрано, серый = не выбрано, красный = выключено/недоступно.
        btnMic.setBackgroundResource(if (muted) off else on)
        // The camera is red whenever it is off or disallowed.
        btnCam.setBackgroundResource(if (camAllowed && camOn) on else off)
        btnEar.setBackgroundResource(if (speakerOn) dim else on)           // трубка выбрана — зелёная
        btnSpeaker.setBackgroundResource(if (speakerOn) on else dim)
    }

    private fun toggleMute() {
        // The state flips and the button repaints at once; publishing happens asynchronously and
        // failures are swallowed, so the button shows the requested state either way.
        muted = !muted
        paintCallButtons()
        CoroutineScope(Dispatchers.Main).launch {
            runCatching { room?.localParticipant?.setMicrophoneEnabled(!muted) }
        }
    }

    private fun toggleCam() {
        if (!camAllowed) return  // в этом звонке камера запрещена
        // Turning off needs no permission check; only turning on may go through askCam.
        if (camOn) return enableCamera(false)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            askCam.launch(Manifest.permission.CAMERA)
        } else enableCamera(true)
    }

    private fun enableCamera(on: Boolean) {
        if (!camAllowed) return  // защита от любого вызова (включая askCam через рантайм-разрешение)
        // Before connect() has assigned the room, the call is a no-op.
        val r = room ?: return
        CoroutineScope(Dispatchers.Main).launch {
            enableCamera(r, on)
        }
    }

    fun attachLocal() {
        val r = room ?: return
        if (!renderersReady) return  // рендерер ещё не инициализирован
        // Returns silently while no camera track has been published.
        val pub = r.localParticipant.getTrackPublication(Track.Source.CAMERA) ?: return
        (pub.track as? VideoTrack)?.let { runCatching { it.addRenderer(localView) } }
    }

    /**
     * Every listed track is rendered into the same remoteView, and the pane is made visible only
     * when at least one track exists.
     */
    fun attachRemote() { if (renderersReady && remoteTracks.isNotEmpty()) { remoteView.visibility = android.view.View.VISIBLE; for (t in remoteTracks) runCatching { t.addRenderer(remoteView) } } }
    fun hideRemote(track: VideoTrack) {
        // The renderer is removed before the track leaves the list; an empty list then hides and
        // clears the pane.
        runCatching { track.removeRenderer(remoteView) }
        remoteTracks.remove(track)
        if (remoteTracks.isEmpty()) hideRemotePane()
    }
    fun hideRemotePane() { remoteView.visibility = android.view.View.GONE; runCatching { remoteView.clearImage() } }

    /** при возврате на экран снова забираем аудио-фокус, выставляем маршрут
     *  и повторно включаем микрофон */
    override fun onResume() {
        super.onResume()
        // Showing over the lock screen is reasserted on each resume, along with the audio mode and
        // route.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        grabAudio(); routeAudio()
        // muted is checked only when the coroutine starts. The microphone is re-enabled at 250 ms
        // and again at 750 ms, and before the room exists these calls do nothing.
        if (!muted) CoroutineScope(Dispatchers.Main).launch {
            delay(250); runCatching { room?.localParticipant?.setMicrophoneEnabled(true) }
            grabAudio()
            delay(500); runCatching { room?.localParticipant?.setMicrophoneEnabled(true) }
        }
    }
    /** вернули фокус окну (в т.ч. после локскрина) — снова берём аудио и включаем мик */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Runs only when focus is gained while unmuted; losing focus changes nothing.
        if (hasFocus && !muted) {
            grabAudio(); routeAudio()
            CoroutineScope(Dispatchers.Main).launch { runCatching { room?.localParticipant?.setMicrophoneEnabled(true) } }
        }
    }

    /** СПИСОК участников конференции для всех + кнопка «пригласить» (добавлять может ТОЛЬКО
     *  создатель — для остальных она неактивна и красная) */
    private fun showMembersDialog() {
        val id = conferenceId
        if (id.isBlank()) { Toast.makeText(this, "нет данных конференции", Toast.LENGTH_SHORT).show(); return }
        CoroutineScope(Dispatchers.Main).launch {
            // Any fetch failure becomes an empty list, which shows the "пока никого" line.
            val members = withContext(Dispatchers.IO) { runCatching { (application as MesendzherApp).api.conferenceMembers(id) }.getOrDefault(emptyList()) }
            val box = LinearLayout(this@CallActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
            if (members.isEmpty()) box.addView(TextView(this@CallActivity).apply { text = "пока никого"; setTextColor(0xFFC9D7F2.toInt()) })
            else members.forEach { u ->
                box.addView(TextView(this@CallActivity).apply {
                    // A blank name falls back to the user id.
                    text = u.name.ifBlank { u.id }; textSize = 16f; setTextColor(0xFFFFFFFF.toInt())
                    setPadding(0, dp(6), 0, dp(2))
                })
                if (u.title.isNotBlank()) box.addView(TextView(this@CallActivity).apply { text = u.title; textSize = 12f; setTextColor(0xFFC9D7F2.toInt()) })
            }
            val inv = Button(this@CallActivity).apply {
                text = "Пригласить"; textSize = 14f
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(12) }
                // Only the owner gets a working invite button; everyone else sees it disabled and
                // red.
                if (isConfOwner) {
                    setBackgroundResource(R.drawable.btn_outline); setTextColor(0xFFFFFFFF.toInt())
                    setOnClickListener { showInviteDialog() }
                } else {
                    isEnabled = false; setBackgroundResource(R.drawable.btn_outline_red); setTextColor(0xFFE53935.toInt())
                }
            }
            box.addView(inv)
            val sc = android.widget.ScrollView(this@CallActivity).apply { addView(box) }
            android.app.AlertDialog.Builder(this@CallActivity).setTitle("Участники")
                .setView(sc).setPositiveButton("Закрыть", null).show()
        }
    }

    /** создатель добавляет участников: все, кроме себя (уже добавленные помечены);
     *  можно сразу «всех» или тапнуть по имени */
    private fun showInviteDialog() {
        if (!isConfOwner) return
        val id = conferenceId; if (id.isBlank()) return
        CoroutineScope(Dispatchers.Main).launch {
            val app = application as MesendzherApp
            // Both lookups run on the IO dispatcher before any views are built.
            val users = withContext(Dispatchers.IO) { app.allUsers() }
            val already = withContext(Dispatchers.IO) { app.conferenceMemberIds(id) }
            // всех тащим одной строкой-кнопкой наверху, потом обычный список
            val rest = users.filter { it.id != app.session.userId }
            val box = LinearLayout(this@CallActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), dp(4), dp(8), dp(4)) }
            Button(this@CallActivity).apply {
                text = "Добавить всех"; setBackgroundResource(R.drawable.btn_outline); setTextColor(0xFFFFFFFF.toInt())
                setOnClickListener { addPeople(app, id, rest.map { it.id }) }
            }.also { box.addView(it) }
            rest.forEach { u ->
                TextView(this@CallActivity).apply {
                    // Existing members are dimmed, tagged "· уже" and get no click listener.
                    val inList = u.id in already
                    text = u.name + if (inList) "  · уже" else ""
                    textSize = 16f; setTextColor(if (inList) 0x88FFFFFF.toInt() else 0xFFFFFFFF.toInt())
                    setPadding(dp(8), dp(12), dp(8), dp(12))
                    if (!inList) setOnClickListener {
                        // The row is marked as added and made unclickable right after the request
                        // is launched, without waiting for its result.
                        addPeople(app, id, listOf(u.id)); text = u.name + "  · уже"; setTextColor(0x88FFFFFF.toInt()); isClickable = false
                    }
                }.also { box.addView(it) }
            }
            val sc = android.widget.ScrollView(this@CallActivity).apply { addView(box) }
            android.app.AlertDialog.Builder(this@CallActivity).setTitle("Пригласить")
                .setView(sc).setPositiveButton("Готово", null).show()
        }
    }

    private fun addPeople(app: MesendzherApp, id: String, ids: List<String>) {
        if (ids.isEmpty()) return
        // Empty id lists are dropped above. The import alias reaches the top-level addPeople,
        // which this member function of the same name would otherwise shadow.
        CoroutineScope(Dispatchers.Main).launch { addPeopleTask(app, id, ids) }
    }

    private lateinit var btnReact: Button

    /** пикер реакций — сетка эмоджи, по тапу ставим/снимаем реакцию и шлём всем */
    private fun showEmojiPicker() {
        // Four columns for twelve emoji give three rows.
        val grid = android.widget.GridLayout(this).apply { columnCount = 4; setPadding(dp(12), dp(8), dp(12), dp(8)) }
        val dlg = android.app.AlertDialog.Builder(this).setTitle("Реакция").setView(grid).create()
        emojiSet.forEach { e ->
            Button(this).apply {
                text = e; textSize = 22f; setBackgroundColor(android.graphics.Color.TRANSPARENT)
                layoutParams = android.widget.GridLayout.LayoutParams().apply { width = dp(64); height = dp(56) }
                setOnClickListener { toggleReaction(e); dlg.dismiss() }
            }.also { grid.addView(it) }
        }
        dlg.show()
    }

    /** СВОЮ реакцию переключаем в состоянии (повторный тап по той же эмоджи её снимает) и шлём
     *  ВСЕМ через data-канал; строка обновляется с этой же ф-ции — себе сразу, без обратного эха */
    private fun toggleReaction(emoji: String) {
        val uid = sess.userId
        val mine = reactionByUser.getOrPut(uid) { mutableSetOf() }
        // add returns false when the emoji is already raised, and it is then removed. Example: the
        // first 👍 tap gives on=true and the set {👍}; a second tap empties the set, drops the user
        // entry and sends {"e":"👍","on":false}.
        val on = mine.add(emoji)              // true если только что поднял, false если опустил
        if (!on) mine.remove(emoji)
        if (mine.isEmpty()) reactionByUser.remove(uid)
        renderReactions()
        // Only the emoji and the new state are sent; receivers rebuild their counts from these
        // transitions.
        val body = org.json.JSONObject().put("e", emoji).put("on", on).toString()
        CoroutineScope(Dispatchers.Main).launch {
            // Without a room, local state still changes but nothing is sent.
            runCatching { room?.localParticipant?.publishData(body.toByteArray(Charsets.UTF_8)) }
        }
    }

    /** реакция от участника по data-каналу LiveKit — приходит ПЕРЕХОДОМ on/off */
    fun applyReactionPacket(data: ByteArray, fromId: String?) {
        // Packets with a null or blank sender are ignored.
        val uid = fromId?.ifBlank { null } ?: return
        if (uid == sess.userId) return                    // своё уже посчитано optimistically в toggleReaction
        runCatching {
            // The bytes are decoded with the platform default charset, which is UTF-8 on Android
            // and matches how toggleReaction encodes them.
            val o = org.json.JSONObject(String(data))
            // runCatching is inline, so this return leaves applyReactionPacket; blank emoji or
            // emoji not in emojiSet are dropped.
            val e = o.optString("e"); if (e.isBlank() || e !in emojiSet) return
            // A missing "on" field counts as raising the reaction.
            val on = o.optBoolean("on", true)
            val set = reactionByUser.getOrPut(uid) { mutableSetOf() }
            // Lowering an emoji the user never raised only triggers a re-render; the empty set is
            // removed again at once.
            if (on) set.add(e) else set.remove(e)
            if (set.isEmpty()) reactionByUser.remove(uid)
            renderReactions()
        }
    }

    /** строка «👍 5» «🔥 2»: для каждой эмоджи считаем, СКОЛЬКО участников её сейчас поднимают.
     *  если ноль — вся строка прячется */
    private fun renderReactions() {
        val counts = mutableMapOf<String, Int>()
        // Counts how many users currently raise each emoji: A {👍, 🔥} and B {👍} give 👍 → 2 and 🔥 →
        // 1.
        reactionByUser.values.forEach { s -> s.forEach { counts[it] = (counts[it] ?: 0) + 1 } }
        reactRow.removeAllViews()
        if (counts.isEmpty()) { reactBar.visibility = View.GONE; return }
        reactBar.visibility = View.VISIBLE
        // mutableMapOf keeps insertion order, so chips appear in the order each emoji is first
        // met. A count of 1 shows the bare emoji, and larger counts add the number.
        counts.forEach { (e, n) ->
            TextView(this).apply {
                text = if (n > 1) "$e $n" else e; textSize = 18f; setTextColor(0xFFFFFFFF.toInt())
                setPadding(dp(10), dp(4), dp(10), dp(4))
                background = android.graphics.drawable.GradientDrawable().apply {
                    cornerRadius = dp(16).toFloat(); setColor(0x66000000)
                }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = dp(6) }
            }.also { reactRow.addView(it) }
        }
    }

    /** громкость удалённых аудио-треков LiveKit — по усилению для текущего выхода (playGain) */
    private fun boostRemoteAudio() {
        val gain = playGain()
        val r = room ?: return
        // Only tracks already published get the gain; later tracks get it the next time routeAudio
        // runs.
        r.remoteParticipants.values.forEach { p ->
            p.trackPublications.values.forEach { pub -> (pub.track as? RemoteAudioTrack)?.setVolume(gain) }
        }
    }

    /**
     * The flag is set before finishCall so onDestroy sees it.
     */
    private fun hangup() { userHang = true; finishCall(true) }

    /** единый выход со звонка: гасим звуки, чистим реестр активного звонка, опционально шлём
     *  hangup на сервер, глушим сигнал-канал и ЗАКРЫВАЕМ экран */
    fun finishCall(notifyServer: Boolean) {
        val app = application as MesendzherApp
        tones.stop()
        // The call id is registered with ignoreCall, and the incoming-call notice is cleared,
        // before any network work.
        if (myCallId.isNotBlank()) app.ignoreCall(myCallId)
        IncomingWatchService.clearIncoming(this)
        // The server hangup runs on a plain thread with failures swallowed, so closing the screen
        // never waits on the network.
        if (notifyServer && myCallId.isNotBlank()) {
            Thread { runCatching { app.api.hangup(myCallId) } }.start()
        }
        // The teardown order is: stop the event stream, cancel the connect and collector job, then
        // disconnect the room.
        signal?.stop()
        eventsJob?.cancel()
        runCatching { room?.disconnect() }
        // The guard keeps a second finishCall, for example a hang-up followed by a CallEnded, from
        // calling finish again.
        if (!isFinishing) finish()
    }

    override fun onDestroy() {
        // After a user hang-up, a server hangup is also sent from here on its own thread.
        if (userHang && myCallId.isNotBlank()) {
            val app = application as MesendzherApp
            Thread { runCatching { app.api.hangup(myCallId) } }.start()
        }
        signal?.stop()
        eventsJob?.cancel()
        runCatching { room?.disconnect() }
        // release is used here, whereas finishCall only stops the tones.
        tones.release()
        // Audio goes back to the system: focus abandoned, normal mode, no chosen device, speaker off.
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        @Suppress("DEPRECATION") runCatching { am.abandonAudioFocus(null) }
        am.mode = AudioManager.MODE_NORMAL; am.isSpeakerphoneOn = false
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) runCatching { am.clearCommunicationDevice() }
        // The renderers are released after the room disconnects and before super.onDestroy.
        runCatching { remoteView.release() }
        runCatching { localView.release() }
        super.onDestroy()
    }
}
