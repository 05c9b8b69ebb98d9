/*
 * Runs the main voice-chat screen. It builds its whole view tree in code, receives NetworkClient
 * events, and turns them into conversation pages, audio playback and state changes. onCreate sends
 * users who are not logged in to LoginActivity and stops there. Otherwise it builds a DrawerLayout
 * whose content stacks a ViewPager2 of ConversationData pages above a push-to-talk area, creates
 * NetworkClient and AudioHelper, hands both to ChatManager and starts a background audio-send
 * thread. Network callbacks mostly post their work back with runOnUiThread, and every conversation
 * page is tied to a talk id that startNewTalk, bindTalkId and onTalkIdChanged keep in step with
 * currentTalkId.
 */
package com.example.chuanbao

import ai.joymind.chat.R
import app.actions.ActionRunnable
import app.actions.ActivityTask
import app.actions.AudioPacket
import app.actions.ConversationHolderBinder
import app.actions.ConversationState
import actions.CrashHandler
import app.actions.DeviceMd5Callback
import actions.DialogClickListener
import app.actions.DismissClickListener
import app.actions.DownloadCompleteRunnable
import app.actions.DownloadProgressCallback
import app.actions.DownloadProgressPoller
import app.actions.FirmwareUpdateRunnable
import app.actions.LoginResultHandler
import actions.LogoutClickListener
import app.actions.MainActivityProvider
import app.actions.MainActivityTask
import app.actions.MainButtonClickListener
import app.actions.MainCallback
import app.actions.PlaybackEndAction
import actions.PttCallback
import app.actions.PttTouchListener
import app.actions.ReasoningUpdateTask
import app.actions.SentenceStartAction
import app.actions.TranscriptRunnable
import app.actions.ViewClickListener
import android.Manifest
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.trusted.DispatchRunnable
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.manager.UserGuideManager
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.media.AudioHelper
import com.example.chuanbao.network.NetworkClient
import com.example.chuanbao.service.FloatingWindowService
import com.example.chuanbao.ui.BookPageTransformer
import com.example.chuanbao.ui.CelebrationView
import com.example.chuanbao.ui.ConversationAdapter
import com.example.chuanbao.ui.ConversationData
import com.example.chuanbao.ui.LogViewerFragment
import com.example.chuanbao.ui.LoginActivity
import com.example.chuanbao.ui.MicVisualizerView
import com.example.chuanbao.ui.TooltipWindow
import com.google.android.material.navigation.NavigationView
import app.navigation.NavigationMenuCallback
import util.ToastHelper
import app.typewriter.Typewriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Collections
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * Acts both as the screen and as the NetworkClient listener; the overrides further down are the
 * listener side and may be called on threads other than the UI thread.
 */
class MainActivity :
    BaseActivity(),
    NetworkClient.EventListener {
    /**
     * Assigned in onCreate only after the login check passes, so it stays unset when onCreate
     * returns early for a logged-out user.
     */
    lateinit var networkClient: NetworkClient

    lateinit var audioHelper: AudioHelper

    /**
     * Shows one page per entry of conversations, through adapter.
     */
    lateinit var viewPager: ViewPager2

    lateinit var btnTalk: Button

    lateinit var btnChat: ImageButton

    /**
     * Fixed 220dp strip below the pager that holds the mic visualizer, the full-size talk button
     * and the two corner buttons.
     */
    lateinit var bottomArea: FrameLayout

    /**
     * Content FrameLayout inside the drawer; the celebration view, mode-switch banner and log
     * button are added to it after the vertical content layout, so they draw on top of it.
     */
    lateinit var root: FrameLayout

    lateinit var btnSettings: ImageButton

    lateinit var micVisualizer: MicVisualizerView

    lateinit var modeSwitchTextView: TextView

    lateinit var updateProgressBar: ProgressBar

    var tooltipWindow: TooltipWindow? = null

    /**
     * Created by the provider on first access; onDestroy casts it to UserGuideManager to stop the
     * guide, so that call also creates it if nothing used it before.
     */
    val userGuideManager by lazy(MainActivityProvider(this, 0))

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity is started; results go to LoginResultHandler.
     */
    val settingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            LoginResultHandler(this),
        )

    /**
     * Backing list shared with adapter, so every add or in-place edit here must be followed by the
     * matching notify call. onCreate seeds one empty page, so the list is not empty once the
     * screen is built.
     */
    val conversations = ArrayList<ConversationData>()

    lateinit var adapter: ConversationAdapter

    /**
     * Log buffer capped at 1000 lines; appendLog synchronizes on the list itself for every read
     * and write.
     */
    val logLines = ArrayList<String>()

    var logVisible = false

    var logFragment: LogViewerFragment? = null

    var logTapCount = 0

    var lastLogTapTime = 0L

    /**
     * When null, postScrollUpdate does nothing.
     */
    var scrollHolder: ConversationAdapter.ConversationViewHolder? = null

    /**
     * Request code passed when asking for RECORD_AUDIO.
     */
    val permissionRequestCode = 101

    /**
     * Thread-safe map that startNewTalk empties together with handledIds and pendingIndex, so
     * nothing carries over into a new talk.
     */
    val pendingTalks = ConcurrentHashMap<Int, String>()

    /**
     * Synchronized insertion-ordered set of ids, emptied at each startNewTalk.
     */
    val handledIds = Collections.synchronizedSet(LinkedHashSet<Int>())

    var talkActive = false

    /**
     * Reset to -1 by startNewTalk.
     */
    var pendingIndex = -1

    /**
     * Guarded by its own lock; stopRecording clears it and pttHeld inside one synchronized block
     * so code holding the same lock sees both changes together.
     */
    val pendingQueue = ArrayDeque<ByteArray>()

    var pttHeld = false

    val maxPendingAudio = 15

    /**
     * Blocking queue that can be shared across threads; startNewTalk and onDestroy clear it so
     * packets from an old talk are dropped.
     */
    val audioQueue = LinkedBlockingQueue<AudioPacket>()

    /**
     * Started in onCreate only when there is no thread or the old one is dead; onDestroy
     * interrupts it and drops the reference.
     */
    var audioSendThread: Thread? = null

    /**
     * Synchronized list, emptied whenever the server reports a new talk id.
     */
    val sentAudioFrames = Collections.synchronizedList(ArrayList<ByteArray>())

    /**
     * Should be written only through setResponseState so the keep-screen-on flag and the release
     * of held suggestions follow it; onSuggestionsReceived reads it to decide whether to show
     * suggestions now.
     */
    var chatState = ConversationState.IDLE

    var bargeInPending = false

    var currentTalkId = 0

    /**
     * Volatile because onInterruption reads it on whatever thread NetworkClient calls back on;
     * while true, interruptions are ignored.
     */
    @Volatile var ignoreInterruption = false

    var autoSendEnabled = true

    var micSpeechListener: MicSpeechListener? = null

    /**
     * Set from the "exit" intent to the talk it arrived with; -1 means none yet.
     */
    var exitTalkId = -1

    /**
     * bindTalkId subtracts this from lastTouchTime to detect a rapid switch. For example, 10_000
     * and 10_800 give 800, which falls in 1..1200, while equal values give 0 and do not count.
     */
    var lastStartTime = System.currentTimeMillis()

    /**
     * Refreshed by connectNetwork, startNewTalk and resetConversation.
     */
    var lastTouchTime = System.currentTimeMillis()

    /**
     * Cleared whenever bindTalkId binds or reuses a page and again in startNewTalk.
     */
    var lastUserText = ""

    /**
     * The three typewriters are created in onCreate with different MainCallback targets;
     * stopTypewriters clears all of them at once.
     */
    lateinit var aiTypewriter: Typewriter

    lateinit var userTypewriter: Typewriter

    lateinit var reasoningTypewriter: Typewriter

    /**
     * Suggestions that arrived while a response was running; setResponseState(IDLE) takes them
     * once and posts them.
     */
    var pendingSuggestions: List<String>? = null

    var celebrationView: CelebrationView? = null

    /**
     * Id of the update download this activity enqueued, or -1; the receiver ignores every other
     * download.
     */
    var downloadId = -1L

    /**
     * DownloadManager broadcasts completion for every download, so this checks the id and the
     * recorded status first, sets the bar to 100 and waits one second before running
     * DownloadCompleteRunnable.
     */
    val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != -1L && id == downloadId && isDownloadSuccessful(id)) {
                val msg = getString(R.string.toast_download_complete)
                ToastHelper.showToast(this@MainActivity, msg)
                updateProgressBar.progress = 100
                Handler(Looper.getMainLooper()).postDelayed(DownloadCompleteRunnable(this@MainActivity, id), 1000L)
            }
        }
    }

    /**
     * Set by startDownloadProgress to the download being polled.
     */
    var progressDownloadId = -1L

    /**
     * Reports success only if a row for the id exists and its status column is STATUS_SUCCESSFUL.
     * A missing service, null cursor, empty cursor, absent column (index -1) or any exception all
     * yield false, and use closes the cursor.
     */
    private fun isDownloadSuccessful(id: Long): Boolean {
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return false
        return try {
            dm.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (!cursor.moveToFirst()) return@use false
                val index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                index >= 0 && cursor.getInt(index) == DownloadManager.STATUS_SUCCESSFUL
            } ?: false
        } catch (e: Exception) {
            Log.e("MainActivity", "Download status query failed", e)
            false
        }
    }

    /**
     * This runs on the UI thread, so runOnUiThread executes the DispatchRunnable at once, after
     * the superclass has applied the new configuration.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        runOnUiThread(DispatchRunnable(this, newConfig, 4))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // UserManager must be initialised before isLoggedIn or getOrGenerateDeviceId can be asked.
        UserManager.init(this)
        // Returning here leaves every lateinit view and client unset, which is why onDestroy
        // guards audioHelper and the receiver removal.
        if (!UserManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // Replaces the process-wide default handler, so uncaught exceptions on any thread reach
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))
        val drawerLayout = DrawerLayout(this)
        drawerLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val mainContentLayout = FrameLayout(this)
        val mainParams = DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT)
        mainContentLayout.layoutParams = mainParams
        mainContentLayout.setBackgroundColor(resolveThemeColor(android.R.attr.windowBackground))
        // Click listener on the whole content area, behind the pager and the buttons.
        mainContentLayout.setOnClickListener(MainButtonClickListener(this, 1))
        root = mainContentLayout
        drawerLayout.addView(mainContentLayout)
        val actualContentLayout = LinearLayout(this)
        actualContentLayout.orientation = LinearLayout.VERTICAL
        root.addView(actualContentLayout)
        // Height 0 with weight 1 makes the pager take all vertical space left over by the progress
        // bar and bottomArea, which are added after it.
        val vpContainer = ViewPager2(this)
        val vpParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        vpContainer.layoutParams = vpParams
        // Only one page on each side is kept alive off screen.
        vpContainer.offscreenPageLimit = 1
        (vpContainer.getChildAt(0) as? RecyclerView)?.apply {
            layoutManager?.isItemPrefetchEnabled = true
            setItemViewCacheSize(2)
        }
        viewPager = vpContainer
        actualContentLayout.addView(vpContainer)
        // The first page has no talk id yet; bindTalkId later reuses it while its AI text is
        // blank.
        val initialPagerData = ConversationData()
        conversations.add(initialPagerData)
        adapter = ConversationAdapter(conversations, ConversationHolderBinder(this), MainCallback(this, 3))
        viewPager.adapter = adapter
        viewPager.setPageTransformer(BookPageTransformer())
        aiTypewriter = Typewriter(null, onChar = MainCallback(this, 4))
        userTypewriter = Typewriter(null, onChar = MainCallback(this, 5))
        // The reasoning typewriter gets an explicit 10L argument, while the other two keep the
        // default.
        reasoningTypewriter = Typewriter(null, 10L, MainCallback(this, 6))
        // Thin 6dp bar between the pager and bottomArea, hidden until startDownloadProgress shows
        // it.
        val updateProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        val pParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(6))
        pParams.bottomMargin = 0
        updateProgress.layoutParams = pParams
        updateProgress.progressTintList = ColorStateList.valueOf(resolveThemeColor(R.attr.colorPrimary))
        updateProgress.visibility = View.GONE
        updateProgress.max = 100
        updateProgressBar = updateProgress
        actualContentLayout.addView(updateProgress)
        // Full-size overlay added to root after the content layout, so it draws above the pager
        // and buttons.
        val celVal = CelebrationView(this)
        celVal.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        celebrationView = celVal
        root.addView(celVal)
        val pttArea = FrameLayout(this)
        val haParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(220))
        pttArea.layoutParams = haParams
        pttArea.setBackgroundColor(ContextCompat.getColor(this, R.color.app_surface))
        bottomArea = pttArea
        val mVis = MicVisualizerView(this)
        val mvSize = dpToPx(160)
        mVis.layoutParams = FrameLayout.LayoutParams(mvSize, mvSize, Gravity.CENTER)
        mVis.visibility = View.GONE
        micVisualizer = mVis
        bottomArea.addView(mVis)
        // Fills bottomArea with no background; the settings and chat buttons added later sit over
        // its top corners with elevation 10.
        val btnTalkVal = Button(this)
        btnTalkVal.text = getString(R.string.hold_to_talk)
        btnTalkVal.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        btnTalkVal.background = null
        btnTalkVal.setTextColor(resolveThemeColor(R.attr.colorPrimary))
        btnTalkVal.textSize = 32f
        btnTalkVal.isAllCaps = false
        btnTalkVal.elevation = 0f
        btnTalkVal.stateListAnimator = null
        btnTalk = btnTalkVal
        bottomArea.addView(btnTalkVal)
        // Drawer panel docked at the end edge; isClickable stops touches passing through to the
        // content behind it.
        val sideMenu = LinearLayout(this)
        val menuParams = DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.WRAP_CONTENT, DrawerLayout.LayoutParams.MATCH_PARENT)
        menuParams.gravity = Gravity.END
        sideMenu.layoutParams = menuParams
        sideMenu.orientation = LinearLayout.VERTICAL
        sideMenu.setBackgroundColor(ContextCompat.getColor(this, R.color.app_surface))
        sideMenu.fitsSystemWindows = true
        sideMenu.isClickable = true
        val navigationView = NavigationView(this)
        navigationView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        navigationView.setBackgroundColor(Color.TRANSPARENT)
        navigationView.inflateHeaderView(R.layout.nav_header)
        navigationView.inflateMenu(R.menu.nav_menu)
        navigationView.setItemTextAppearance(R.style.NavTextStyle)
        navigationView.setItemHorizontalPadding(dpToPx(16))
        navigationView.setItemIconPadding(dpToPx(32))
        val navTextColors = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_primary))
        navigationView.setItemTextColor(navTextColors)
        navigationView.setItemIconTintList(navTextColors)
        navigationView.setDividerInsetStart(0)
        navigationView.setDividerInsetEnd(0)
        // The header shows the device id from UserManager; the check covers a header that failed
        // to inflate.
        val headerLayout = navigationView.getHeaderView(0)
        if (headerLayout != null) {
            val userId = UserManager.getOrGenerateDeviceId()
            val navTvUserId = headerLayout.findViewById<TextView>(R.id.tv_user_id)
            navTvUserId?.text = "ID: $userId"
        }
        navigationView.setNavigationItemSelectedListener(NavigationMenuCallback(this, drawerLayout))
        val navDivider = View(this)
        val divParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        navDivider.layoutParams = divParams
        navDivider.setBackgroundColor(ContextCompat.getColor(this, R.color.divider))
        // Custom logout row placed below the NavigationView rather than as a menu item; the
        // resolved selectableItemBackground gives it the theme's touch feedback.
        val customFooter = LinearLayout(this)
        customFooter.orientation = LinearLayout.HORIZONTAL
        customFooter.gravity = Gravity.CENTER_VERTICAL
        val footerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(56))
        customFooter.layoutParams = footerParams
        customFooter.isClickable = true
        val typedValue = TypedValue()
        customFooter.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        customFooter.setBackgroundResource(typedValue.resourceId)
        customFooter.setPadding(dpToPx(16), 0, dpToPx(16), 0)
        val iconView = ImageView(this)
        iconView.setImageResource(R.drawable.ic_logout)
        iconView.imageTintList = ColorStateList.valueOf(Color.GRAY)
        val iParams = LinearLayout.LayoutParams(dpToPx(24), dpToPx(24))
        iParams.marginEnd = dpToPx(32)
        iconView.layoutParams = iParams
        customFooter.addView(iconView)
        val textView = TextView(this)
        textView.text = "退出登录"
        textView.textSize = 14f
        textView.setTextColor(resolveThemeColor(android.R.attr.textColorPrimary))
        customFooter.addView(textView)
        customFooter.setOnClickListener(LogoutClickListener(this, drawerLayout, 0))
        sideMenu.addView(navigationView)
        sideMenu.addView(navDivider)
        sideMenu.addView(customFooter)
        drawerLayout.addView(sideMenu)
        // Top-end corner button of bottomArea, with a touch listener and a click listener that is
        // given the drawer.
        val settingsBtnVal = ImageButton(this)
        settingsBtnVal.setImageResource(R.drawable.ic_settings)
        val btnSize = dpToPx(48)
        val btnParams = FrameLayout.LayoutParams(btnSize, btnSize, Gravity.END or Gravity.TOP)
        btnParams.setMargins(0, dpToPx(16), dpToPx(16), 0)
        settingsBtnVal.layoutParams = btnParams
        settingsBtnVal.background = null
        settingsBtnVal.scaleType = ImageView.ScaleType.FIT_CENTER
        settingsBtnVal.setColorFilter(resolveThemeColor(android.R.attr.textColorPrimary))
        settingsBtnVal.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
        settingsBtnVal.elevation = 10f
        settingsBtnVal.setOnTouchListener(PttTouchListener(this, 1))
        settingsBtnVal.setOnClickListener(ViewClickListener(drawerLayout, 0))
        btnSettings = settingsBtnVal
        bottomArea.addView(settingsBtnVal)
        // Mirror of the settings button in the top-start corner.
        val chatBtnVal = ImageButton(this)
        chatBtnVal.setImageResource(R.drawable.ic_chat)
        val leftBtnSize = dpToPx(48)
        val leftBtnParams = FrameLayout.LayoutParams(leftBtnSize, leftBtnSize, Gravity.START or Gravity.TOP)
        leftBtnParams.setMargins(dpToPx(16), dpToPx(16), 0, 0)
        chatBtnVal.layoutParams = leftBtnParams
        chatBtnVal.background = null
        chatBtnVal.scaleType = ImageView.ScaleType.FIT_CENTER
        chatBtnVal.setColorFilter(resolveThemeColor(android.R.attr.textColorPrimary))
        chatBtnVal.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
        chatBtnVal.elevation = 10f
        chatBtnVal.setOnTouchListener(PttTouchListener(this, 2))
        chatBtnVal.setOnClickListener(MainButtonClickListener(this, 2))
        btnChat = chatBtnVal
        bottomArea.addView(chatBtnVal)
        actualContentLayout.addView(bottomArea)
        // Banner centred over everything with elevation 100, hidden until showModeSwitch animates
        // it.
        val modeSwitchText = TextView(this)
        modeSwitchText.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        modeSwitchText.textSize = 40f
        modeSwitchText.setTextColor(resolveThemeColor(android.R.attr.textColorPrimary))
        modeSwitchText.setTypeface(null, android.graphics.Typeface.BOLD)
        modeSwitchText.visibility = View.GONE
        modeSwitchText.elevation = 100f
        modeSwitchTextView = modeSwitchText
        root.addView(modeSwitchText)
        // Text and background are both transparent, so this button is invisible but still takes
        // taps in the top-end corner of root.
        val logBtn = Button(this)
        logBtn.text = "LOG"
        logBtn.textSize = 10f
        logBtn.setTextColor(Color.TRANSPARENT)
        logBtn.setBackgroundColor(Color.TRANSPARENT)
        val logBtnParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.TOP,
        )
        logBtnParams.setMargins(0, dpToPx(40), dpToPx(10), 0)
        logBtn.layoutParams = logBtnParams
        logBtn.setOnClickListener(MainButtonClickListener(this, 3))
        root.addView(logBtn)
        // The tree is attached only after it is fully built, so no view is laid out
        // half-configured.
        setContentView(drawerLayout)
        // post delays this task until root is attached and has gone through layout.
        root.post(MainActivityTask(this, 0, 0.toByte()))
        // The client and audio helper are created after the views because their callbacks update
        // those views.
        networkClient = NetworkClient(this)
        audioHelper = AudioHelper(this, MainCallback(this, 1))
        ChatManager.setInstances(networkClient, audioHelper)
        ChatManager.setMainActivityPttCallback(PttCallback(this))
        // The guard keeps a second send thread from starting while a live one exists.
        if (audioSendThread == null || !audioSendThread!!.isAlive) {
            val t =
                Thread(
                    MainActivityTask(this, 6, 0.toByte()),
                ).apply {
                    name = "AudioSendThread"
                }
            t.start()
            audioSendThread = t
        }
        // AudioHelper's speech, VAD and interruption hooks are routed through MainActivityProvider
        // lambdas.
        audioHelper.onSpeechStart = { MainActivityProvider(this, 6)() }
        audioHelper.onVadEnd = { MainActivityProvider(this, 7)() }
        audioHelper.onPlaybackEnd = PlaybackEndAction(this)
        audioHelper.onInterruption = { MainActivityProvider(this, 8)() }
        // Microphone permission is only requested here; recording setup above does not wait for
        // the answer.
        if (android.content.pm.PackageManager.PERMISSION_GRANTED !=
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            )
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                permissionRequestCode,
            )
        }
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        // true is passed on to networkClient.disconnect before the first connect.
        connectNetwork(true)
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // The floating window service starts only when the user enabled it and overlay permission
        // is still granted.
        if (prefs.getBoolean("floating_enabled", false)) {
            if (Settings.canDrawOverlays(this)) {
                val serviceIntent = Intent(this, FloatingWindowService::class.java)
                startForegroundService(serviceIntent)
            }
        }
        audioHelper.addVolumeListener(MainCallback(this, 2))
        audioHelper.sentenceListener = SentenceStartAction(this)
        btnTalk.setOnTouchListener(PttTouchListener(this, 0))
        // Registered last, once the update progress bar it touches exists.
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        ContextCompat.registerReceiver(
            this,
            downloadReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Tears down in reverse: clears ChatManager's references, removes the receiver, stops the
     * guide, stops the send thread and queue, then releases audio.
     */
    override fun onDestroy() {
        super.onDestroy()
        ChatManager.clearInstances()
        // unregisterReceiver throws for a receiver that was never registered, which happens when
        // onCreate returned early; the exception is swallowed.
        try {
            unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
        }
        (userGuideManager as UserGuideManager).stopGuide()
        audioSendThread?.interrupt()
        audioSendThread = null
        audioQueue.clear()
        // audioHelper is unset when onCreate returned for a logged-out user.
        if (::audioHelper.isInitialized) {
            audioHelper.stopRecord()
            audioHelper.stopPlayer()
            audioHelper.release()
        }
    }

    override fun onResume() {
        super.onResume()
        // On first launch this runs after connectNetwork in onCreate has already called
        // fetchUserConfig once.
        fetchUserConfig()
    }

    /**
     * Makes the last page belong to talkId, with -1 meaning the client's current id. If the last
     * page already has it, the pager just moves there. If the last page has no AI text or the
     * switch was rapid, that page is relabelled instead of adding one; a rapid switch also wipes
     * its AI and reasoning text and stops the typewriters. Otherwise a new page is appended. For
     * example, with the last page holding talk 4 with text and no rapid switch, binding 5 appends
     * a page and scrolls to it.
     */
    fun bindTalkId(talkId: Int) {
        val targetTalkId = if (talkId == -1) networkClient.getCurrentTalkId() else talkId
        val count = conversations.size
        if (count > 0) {
            val lastItem = conversations.last()
            if (lastItem.talkId == targetTalkId) {
                if (viewPager.getCurrentItem() != conversations.size - 1) {
                    viewPager.setCurrentItem(conversations.size - 1, true)
                }
                return
            }
            // A new talk started within 1.2 s of the previous one reuses the last page
            val isRapidSwitch = (lastTouchTime - lastStartTime) in 1..1200
            if (lastItem.aiText.isBlank() || isRapidSwitch) {
                lastItem.talkId = targetTalkId
                if (isRapidSwitch) {
                    lastItem.aiText = ""
                    lastItem.reasoningText = ""
                    stopTypewriters()
                }
                if (viewPager.getCurrentItem() != conversations.size - 1) {
                    viewPager.setCurrentItem(conversations.size - 1, true)
                }
                adapter.notifyItemChanged(conversations.size - 1)
                lastUserText = ""
                return
            }
        }
        // Note that the new page gets targetTalkId, so a -1 argument is never stored.
        conversations.add(ConversationData(talkId = targetTalkId))
        if (conversations.size > 1) {
            // The former last page is redrawn as well, since its content can depend on being the
            // last page.
            adapter.notifyItemChanged(conversations.size - 2)
        }
        adapter.notifyItemInserted(conversations.size - 1)
        viewPager.setCurrentItem(conversations.size - 1, true)
        lastUserText = ""
    }

    /**
     * Records lines only while the log window is visible; otherwise they are dropped. Each entry
     * gets an HH:mm:ss prefix, and the 1001st line evicts the oldest. The fragment receives a copy
     * taken under the lock, so later appends cannot change the list it is drawing.
     */
    fun appendLog(text: String) {
        if (LogViewerFragment.isWindowVisible) {
            val time =
                SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(
                    Date(),
                )
            synchronized(logLines) {
                logLines.add("[$time] $text")
                if (logLines.size > 1000) logLines.removeAt(0)
            }
            if (logVisible && logFragment?.isVisible == true) {
                val linesToDisplay: List<String> =
                    synchronized(logLines) {
                        logLines.toList()
                    }
                logFragment?.updateLogs(linesToDisplay)
            }
        }
    }

    fun stopTypewriters() {
        aiTypewriter.clear()
        userTypewriter.clear()
        reasoningTypewriter.clear()
    }

    /**
     * Enqueues the APK into the app's external Downloads directory as update.apk, records the id
     * for the completion receiver and starts progress polling. If building or enqueueing fails, it
     * shows the error and hands the URL to any app that can view it, ignoring a failure there too.
     */
    fun downloadUpdate(
        url: String,
        progressCallback: DownloadProgressCallback,
    ) {
        try {
            val request =
                DownloadManager.Request(
                    Uri.parse(url),
                ).apply {
                    setTitle("正在下载更新")
                    setDescription("下载完成后将自动提示安装")
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    setDestinationInExternalFilesDir(
                        this@MainActivity,
                        Environment.DIRECTORY_DOWNLOADS,
                        "update.apk",
                    )
                    setMimeType("application/vnd.android.package-archive")
                }
            val dm =
                getSystemService(
                    Context.DOWNLOAD_SERVICE,
                ) as
                    DownloadManager
            val id = dm.enqueue(request)
            ToastHelper.showToast(
                this,
                getString(R.string.toast_downloading_update),
            )
            downloadId = id
            startDownloadProgress(id, progressCallback)
        } catch (e: Exception) {
            Log.e("MainActivity", "Download Failed", e)
            ToastHelper.showToast(
                this,
                getString(R.string.toast_download_failed, e.message),
            )
            try {
                val browserIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url),
                    )
                startActivity(browserIntent)
            } catch (ex: Exception) {}
        }
    }

    /**
     * Truncates rather than rounds; at density 2.75, 6dp gives 16.5, which becomes 16 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun appendAiText(text: String) {
        aiTypewriter.append(text)
    }

    /**
     * A resolved attribute that points at a resource is read through ContextCompat; one that holds
     * a literal color returns its raw data. If the attribute does not resolve, textColorPrimary
     * falls back to R.color.text_primary and anything else to black.
     */
    fun resolveThemeColor(attrId: Int): Int {
        val outValue = TypedValue()
        if (theme.resolveAttribute(attrId, outValue, true)) {
            if (outValue.resourceId != 0) {
                return ContextCompat.getColor(this, outValue.resourceId)
            }
            return outValue.data
        }
        if (attrId == android.R.attr.textColorPrimary) {
            return ContextCompat.getColor(this, R.color.text_primary)
        }
        return Color.BLACK
    }

    fun showModeSwitch(modeName: String) {
        // Cancelling first lets a quick second call restart from the initial state instead of
        // blending into a running animation.
        modeSwitchTextView.animate().cancel()
        modeSwitchTextView.text = modeName
        val color = ContextCompat.getColor(this, R.color.text_primary)
        modeSwitchTextView.setTextColor(color)
        modeSwitchTextView.alpha = 0f
        modeSwitchTextView.scaleX = 0.5f
        modeSwitchTextView.scaleY = 0.5f
        modeSwitchTextView.visibility = View.VISIBLE
        // Grows from half size and transparent to 1.5x and opaque over 500 ms, with overshoot; the
        // end action runs after that.
        modeSwitchTextView
            .animate()
            .alpha(1.0f)
            .scaleX(1.5f)
            .scaleY(1.5f)
            .setDuration(500)
            .setInterpolator(OvershootInterpolator())
            .withEndAction(
                MainActivityTask(
                    this,
                    8,
                    0.toByte(),
                ),
            ).start()
    }

    /**
     * Builds the dialog body by hand so the same progress bar and changelog view can be handed to
     * the click listener. A forced update cannot be cancelled and gets no "later" button.
     */
    fun showUpdateDialog(
        version: String,
        changelog: String,
        apkUrl: String,
        forced: Boolean,
    ) {
        val layout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(24), dpToPx(10), dpToPx(24), dpToPx(10))
            }
        val tvChangelog =
            TextView(this).apply {
                text = changelog
                textSize = 16f
                setTextColor(resolveThemeColor(android.R.attr.textColorPrimary))
            }
        val progressBar =
            ProgressBar(
                this,
                null,
                android.R.attr.progressBarStyleHorizontal,
            ).apply {
                visibility = View.GONE
                max = 100
                layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = dpToPx(16) }
            }
        layout.addView(tvChangelog)
        layout.addView(progressBar)
        val builder =
            AlertDialog
                .Builder(this)
                .setTitle("发现新版本: $version")
                .setView(layout)
                .setCancelable(!forced)
                .setPositiveButton("立即更新", null)
        if (!forced) builder.setNegativeButton("稍后", DismissClickListener(0))
        val dialog = builder.create()
        dialog.show()
        // AlertDialog creates its buttons in show(), and its default handler closes the dialog on
        // click, so replacing the listener afterwards keeps the dialog open while downloading.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
            DialogClickListener(
                forced,
                this,
                apkUrl,
                dialog,
                progressBar,
                tvChangelog,
            ),
        )
    }

    /**
     * The downloadId parameter shadows the field; only progressDownloadId is set here, while
     * downloadUpdate sets the field. The poller runs on the main looper, starting with the next
     * message.
     */
    fun startDownloadProgress(
        downloadId: Long,
        progressCallback: (Int, Int) -> Any?,
    ) {
        updateProgressBar.progress = 0
        updateProgressBar.visibility = View.VISIBLE
        val handler = Handler(Looper.getMainLooper())
        val poller = DownloadProgressPoller(this, downloadId, progressCallback, handler)
        this.progressDownloadId = downloadId
        handler.post(poller)
    }

    /**
     * Always disconnects first, passing initialStatusUpdate on. With a cached MD5 it connects
     * straight away; without one it asks the server to initialise the device and leaves the reply
     * to DeviceMd5Callback, which is given the prefs and the device id.
     */
    fun connectNetwork(initialStatusUpdate: Boolean) {
        lastTouchTime = System.currentTimeMillis()
        currentTalkId = networkClient.getCurrentTalkId()
        fetchUserConfig()
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val deviceId = UserManager.getOrGenerateDeviceId()
        val cachedMd5 = prefs.getString("device_md5", null)
        networkClient.disconnect(initialStatusUpdate)
        if (cachedMd5 != null) {
            networkClient.setCachedMd5(cachedMd5)
            networkClient.connect(deviceId!!)
        } else {
            networkClient.initDevice(
                deviceId!!,
                DeviceMd5Callback(prefs, this, deviceId),
            )
        }
    }

    /**
     * Applies any cached config synchronously, so networkClient has settings before the network
     * answers; a corrupt cache is logged and skipped. It then starts a background request signed
     * from the device MD5, and asks for suggestions only when the first page has none.
     */
    fun fetchUserConfig() {
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val cachedConfigJson = prefs.getString("user_config_cache", null)
        if (cachedConfigJson != null) {
            try {
                val json = JSONObject(cachedConfigJson)
                networkClient.setConfig(json)
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to parse user_config_cache", e)
            }
        }
        val deviceId = UserManager.getOrGenerateDeviceId()
        val md5 = NetworkClient.getCalculatedMd5(deviceId)
        val signature =
            NetworkClient.calculateSignature(
                md5,
            )
        val url =
            "https://service.example/api/user-effective-config/$md5?sig=$signature"
        Thread(
            ActionRunnable(
                0,
                url,
                prefs,
                this,
            ),
        ).start()
        val firstItem = conversations.getOrNull(0)
        val existingSuggestions = firstItem?.suggestions
        if (existingSuggestions.isNullOrEmpty()) {
            networkClient.fetchUserSuggestions(
                deviceId,
                md5,
                MainCallback(this, 0),
            )
        }
    }

    /**
     * Order matters: the old page drops its suggestions first, and the talk id is incremented and
     * read back before bindTalkId(-1) attaches a page to it. lastTouchTime is refreshed before
     * bindTalkId so its rapid-switch test sees this touch. Queued audio and per-talk bookkeeping
     * are then cleared.
     */
    fun startNewTalk(userInitiated: Boolean) {
        val lastItem = if (conversations.isNotEmpty()) conversations.last() else null
        if (lastItem != null) {
            if (lastItem.suggestions != null) {
                lastItem.suggestions = null
                adapter.notifyItemChanged(conversations.size - 1)
            }
        }
        lastTouchTime = System.currentTimeMillis()
        networkClient.incrementTalkId(userInitiated)
        currentTalkId = networkClient.getCurrentTalkId()
        audioQueue.clear()
        bindTalkId(-1)
        lastUserText = ""
        pendingTalks.clear()
        handledIds.clear()
        pendingIndex = -1
    }

    fun postScrollUpdate() {
        // Posting to the holder's scroll view runs the task after that view's pending layout.
        scrollHolder?.scrollView?.post(MainActivityTask(this, 10, 0.toByte()))
    }

    /**
     * Queued playback is cleared right away on the calling thread; only the view changes go to the
     * UI thread.
     */
    override fun onInterruption() {
        if (ignoreInterruption) return
        audioHelper.clearQueue()
        runOnUiThread(MainActivityTask(this, 4, 0.toByte()))
    }

    override fun onAudioData(
        opusData: ByteArray,
        talkId: Int,
    ) {
        // The floating window is told first, then the packet is queued for this talk and the
        // player started in case it was idle.
        ChatManager.getFloatingListener()?.onFloatingAudioData(opusData, talkId)
        audioHelper.queueAudio(opusData, talkId)
        audioHelper.startPlayer()
        runOnUiThread(MainActivityTask(this, 5, 0.toByte()))
    }

    override fun onAudioEnd(
        streamId: Int,
        talkId: Int,
    ) {
        ChatManager.getFloatingListener()?.onFloatingAudioEnd(streamId, talkId)
        // Queue the stream id as a two-byte big-endian marker
        audioHelper.queueAudio(
            byteArrayOf((streamId shr 8).toByte(), streamId.toByte()),
            talkId,
        )
    }

    override fun onTextData(
        isUser: Boolean,
        text: String,
        talkId: Int,
        sequence: Int,
    ) {
        // Mirrors the text to the floating window before the UI thread updates the transcript with
        // the sequence number.
        ChatManager.getFloatingListener()?.onFloatingTextData(isUser, text, talkId, sequence)
        runOnUiThread(
            TranscriptRunnable(
                talkId,
                this,
                isUser,
                text,
                sequence,
            ),
        )
    }

    override fun onTalkIdChanged(talkId: Int) {
        // Frames sent for the previous talk are cleared before the id changes.
        sentAudioFrames.clear()
        currentTalkId = talkId
        runOnUiThread(MainActivityTask(this, talkId))
    }

    override fun onSuggestionsReceived(
        suggestions: List<String>,
        talkId: Int,
    ) {
        // -1 from the server is accepted for any talk; any other id must match currentTalkId.
        if (talkId != -1 && talkId != currentTalkId) {
            Log.w(
                "MainActivity",
                "Discarding stale suggestions: server=$talkId, local=$currentTalkId",
            )
            return
        }
        // While a response is running, the newest list replaces any earlier held one and waits for
        // setResponseState(IDLE).
        if (chatState == ConversationState.IDLE) {
            runOnUiThread(
                ActivityTask(suggestions, this, 0),
            )
        } else {
            pendingSuggestions = suggestions
        }
    }

    override fun onReasoningData(
        text: String,
        talkId: Int,
    ) {
        runOnUiThread(
            ReasoningUpdateTask(
                talkId,
                this,
                text,
            ),
        )
    }

    override fun onStatusChanged(status: String) {
        // Only logged, and appendLog drops it when the log window is closed.
        appendLog("Status: $status")
    }

    /**
     * Both this and onProtocolError post a FirmwareUpdateRunnable, built with different
     * constructors.
     */
    override fun onFirmwareUpdate(firmwareJson: String) {
        runOnUiThread(FirmwareUpdateRunnable(firmwareJson, this))
    }

    override fun onProtocolError(msg: String) {
        runOnUiThread(FirmwareUpdateRunnable(this, msg))
    }

    override fun onSessionExpired() {
        runOnUiThread(MainActivityTask(this, 1, 0.toByte()))
    }

    override fun onIntentReceived(
        intent: String,
        talkId: Int,
    ) {
        // Only "exit" is acted on; every other intent is ignored.
        when (intent) {
            "exit" -> exitTalkId = talkId
        }
    }

    override fun onBargeInConfirmed(talkId: Int) {
        runOnUiThread(MainActivityTask(this, 2, 0.toByte()))
    }

    /**
     * The state is stored before the UI task is posted, so the task sees the new value. The screen
     * stays on while any non-IDLE state is active; returning to IDLE turns that off and posts held
     * suggestions exactly once.
     */
    fun setResponseState(newState: ConversationState) {
        chatState = newState
        runOnUiThread(MainActivityTask(this, 11, 0.toByte()))
        if (newState != ConversationState.IDLE) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            pendingSuggestions?.let {
                pendingSuggestions = null
                runOnUiThread(
                    ActivityTask(it, this, 1),
                )
            }
        }
    }

    fun startRecording(isBargeIn: Boolean) {
        audioHelper.startRecord(isBargeIn)
        // In barge-in mode the player is left alone.
        if (!isBargeIn) audioHelper.startPlayer()
        runOnUiThread(MainActivityTask(this, 7, 0.toByte()))
    }

    fun stopRecording() {
        audioHelper.stopRecord()
        synchronized(pendingQueue) {
            pttHeld = false
            pendingQueue.clear()
        }
        runOnUiThread(MainActivityTask(this, 9, 0.toByte()))
    }

    /**
     * Returns to the idle push-to-talk state: clears typewriters and playback, shows the mode
     * banner, moves to a fresh talk id, clears the talk and barge-in flags, stops recording and
     * VAD, tells the server to stop, and ends in IDLE.
     */
    fun resetConversation() {
        stopTypewriters()
        showModeSwitch("对讲模式")
        audioHelper.clearQueue()
        lastTouchTime = System.currentTimeMillis()
        networkClient.incrementTalkId()
        talkActive = false
        micVisualizer.visibility = View.GONE
        bargeInPending = false
        setResponseState(ConversationState.IDLE)
        stopRecording()
        stopRecording()
        audioHelper.resetVadState()
        networkClient.stopConversation()
        setResponseState(ConversationState.IDLE)
    }

    /** Told when the streaming branch hands over the first speech frames. */
    interface MicSpeechListener {
        fun onMicroSpeechDetected()
    }

    companion object {
        /**
         * Compares dotted versions number by number; a part that is not an integer counts as 0,
         * and missing trailing parts count as 0. The result is the difference of the first unequal
         * parts: "1.2.10" against "1.2.9" gives 1, "1.2" against "1.2.0" gives 0, and "1.3-beta"
         * reads as 1.0.
         */
        fun compareVersions(
            v1: String,
            v2: String,
        ): Int {
            val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
            val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }
            val length = maxOf(parts1.size, parts2.size)
            for (i in 0 until length) {
                val p1 = if (i < parts1.size) parts1[i] else 0
                val p2 = if (i < parts2.size) parts2[i] else 0
                if (p1 != p2) return p1 - p2
            }
            return 0
        }
    }
}
