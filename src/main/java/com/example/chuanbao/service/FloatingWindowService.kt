/*
 * Runs as a foreground service that shows two overlay windows: a push-to-talk ball and a status
 * bar that types out reply text. onCreate posts the notification, builds both views, places them
 * from positions saved in "app_prefs" and registers with ChatManager as its floating listener;
 * onDestroy unregisters and removes the windows. Text, volume and sentence callbacks are dropped
 * unless floating PTT is active; otherwise they post their work to mainHandler so views change on
 * the main looper. The touch, text and status tasks share pendingTasks, syncedSet,
 * playingSentenceIndex and lastText and reset them together.
 */
package com.example.chuanbao.service

import ai.joymind.chat.R
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.example.chuanbao.manager.ChatManager
import com.example.chuanbao.manager.UserManager
import com.example.chuanbao.ui.MicVisualizerView
import app.typewriter.Typewriter
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class FloatingWindowService : Service(), ChatManager.FloatingEventListener {
    lateinit var windowManager: WindowManager
    lateinit var floatingView: View
    lateinit var statusView: View
    lateinit var tvStatus: TextView
    lateinit var bgView: View
    lateinit var micVisualizerView: MicVisualizerView
    lateinit var tvContent: TextView
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var typewriter: Typewriter // 字符动画控制器
    /**
     * Sentence texts keyed by sentence index, waiting for that sentence's audio
     * (playingSentenceIndex).
     */
    val pendingTasks = ConcurrentHashMap<Int, String>()
    val syncedSet = Collections.synchronizedSet(HashSet<Any>())
    /**
     * Index of the sentence now playing; -1 means no sentence.
     */
    var playingSentenceIndex = -1
    /**
     * The user text shown last, so a longer transcript types only its new tail.
     */
    var lastText = ""
    /**
     * Fade time in ms for showing and hiding the status bar.
     */
    val animDuration = 200L
    /**
     * True from a press on the ball until handlePttUp; while true, the playback-end task and the
     * delayed fade leave the status bar up.
     */
    var isPressed = false
    var statusInitialY = 0                 // 状态条按下时的 y
    /**
     * 0 means not read yet; the first ACTION_DOWN loads the system touch slop.
     */
    private var touchSlop = 0f             // 滑动阈值
    var isDragging = false                 // 是否正在拖动
    var lastTouchTime = 0L                 // 上次触摸时间戳
    /**
     * The ball's window and finger positions at ACTION_DOWN; moves are measured from them.
     */
    var initialX = 0
    var initialY = 0
    var initialTouchX = 0f
    var initialTouchY = 0f
    /**
     * Set once a gesture passes the slop; on release it selects saving the position over ending
     * the talk.
     */
    private var moved = false
    var statusTouchY = 0f                  // 状态条按下时的手指 y
    var isStatusDragging = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()

        // The service can start without the app UI, such as from BootReceiver, so ChatManager may
        // still need setting up here.
        if(!ChatManager.isInitialized()){
            ChatManager.initBackground(this)
        }

        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        UserManager.init(this) // 确保初始化了

        // 1. 开启前台通知 (保活)
        val channelId = "floating_service_channel"
        // The channel must exist before startForeground; IMPORTANCE_LOW shows it without sound,
        // and creating it again on a later start reuses the existing channel.
        val channel = NotificationChannel(
            channelId, "Floating Window Service", NotificationManager.IMPORTANCE_LOW
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setContentTitle("悬浮对讲运行中")
            .setSmallIcon(R.drawable.ic_mic)
            .build()
        // 2002 is the notification id; this call meets the startForegroundService requirement when
        // the service was started that way.
        startForeground(2002, notification)

        // 2. 加载保存的位置
        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // "left" by default, "right", or "custom" once the ball has been dragged and released.
        val side = prefs.getString("floating_pos", "left")

        // 1. 从系统配置判断当前是深色模式 (UI_MODE_NIGHT_YES = 0x20 / 32)
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // 2. 确定图标颜色：深色模式用白色，浅色模式用黑色
        val iconColor = if (isDarkMode) Color.WHITE else Color.BLACK

        // --- 初始化悬浮球 ---
        floatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_button, null)

        // 初始化背景和音频可视化控件
        bgView = floatingView.findViewById(R.id.bg_view)
        // 初始化频谱控件
        micVisualizerView = floatingView.findViewById(R.id.mic_visualizer_view)
        micVisualizerView.reset() // 确保一开始是扁平的

        // Idle look; a press raises it to 1 and handlePttUp restores 0.3.
        bgView.alpha = 0.3f

        floatingView.findViewById<ImageView>(R.id.icon_mic)?.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

        // For example, at density 3.0 this gives 288 px per side.
        val sizePx = (96 * resources.displayMetrics.density).toInt() // 96dp

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission or addView throws;
        // FLAG_NOT_FOCUSABLE leaves key input with the app below.
        val floatParams = WindowManager.LayoutParams(
            sizePx,sizePx,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // 读取保存的位置
        if (side == "custom") {
            // 恢复上次拖动的位置
            floatParams.gravity = prefs.getInt("floating_custom_gravity", Gravity.BOTTOM or Gravity.START)
            floatParams.x = prefs.getInt("floating_custom_x", 20)
            floatParams.y = prefs.getInt("floating_custom_y", 200)
        } else {
            // 预设位置 (左侧/右侧)
            floatParams.gravity = Gravity.BOTTOM or (if (side == "right") Gravity.END else Gravity.START)
            // x and y count from the edges named by gravity, so y = 200 puts the ball 200 px above
            // the bottom.
            floatParams.x = 20
            floatParams.y = 200
        }

        windowManager.addView(floatingView, floatParams)

        // --- 初始化状态条 ---
        statusView = LayoutInflater.from(this).inflate(R.layout.layout_floating_status, null)
        tvStatus = statusView.findViewById(R.id.tv_status)
        tvContent = statusView.findViewById(R.id.tv_content)
        // 字符出现速度 30ms/字
        typewriter = Typewriter(tvContent, 30)

        val statusParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // TOP|START makes the bar's y count down from the top; x is fixed at 16 and only y is
        // saved and restored.
        statusParams.gravity = Gravity.START or Gravity.TOP

        statusParams.x = 16
        statusParams.y = prefs.getInt("floating_status_y", 100)

        // Added as GONE, so it takes no space until shown.
        statusView.visibility = View.GONE
        windowManager.addView(statusView, statusParams)

        // 3. 拖动逻辑
        // 注意：自定义拖动结束后需要保存 params.gravity, x, y
        floatingView.findViewById<View>(R.id.root_floating_view).setOnTouchListener(app.floating.FloatingTouchListener(this, floatParams, 0))
        statusView.setOnTouchListener(app.floating.FloatingTouchListener(this, statusParams, 1))

        // Registered last, so ChatManager can only call back once every lateinit view here is set.
        ChatManager.setFloatingListener(this)
    }

    // status 0: 播放结束，1: 取消录音
    private inner class FloatingStatusTask(private val status: Int) : Runnable {
        /**
         * Status 0 is ignored while the ball is held and otherwise ends floating PTT; both
         * statuses then clear the text state and hide the bar at once, with no fade.
         */
        override fun run() {
            if (status == 0) {
                // 仍在按住时保留状态条
                if (isPressed) return
                ChatManager.setFloatingPttActive(false)
            }
            // 隐藏状态条并清空文字
            pendingTasks.clear()
            syncedSet.clear()
            playingSentenceIndex = -1
            lastText = ""
            typewriter.stop()
            tvContent.text = ""
            statusView.visibility = View.GONE
        }
    }

    /**
     * Shows the bar only while floating PTT is active; fading in only from hidden keeps repeated
     * calls from restarting the fade.
     */
    fun showStatus() {
        if (ChatManager.isFloatingPttActive()) {
            if (statusView.visibility != View.VISIBLE) {
                statusView.alpha = 0f
                statusView.visibility = View.VISIBLE
                statusView.animate().alpha(1f).setDuration(animDuration).start()
            }
        }
    }

    fun handlePttUp(isCancel: Boolean) {
        // Only the first call after a press acts; later calls, such as a release after a drag has
        // already cancelled, do nothing.
        if (isPressed) {
            isPressed = false

            // 恢复悬浮窗 UI
            floatingView.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            bgView.animate().alpha(0.3f).setDuration(100).start()
            // 重置频谱
            if (::micVisualizerView.isInitialized) micVisualizerView.reset()

            // 通知 MainActivity
            ChatManager.getMainActivityPttCallback()?.onFloatingPttUp(isCancel)

            // 检查激活标志
            if (ChatManager.isFloatingPttActive()) {
                // Cancel posts the hide task with no delay, so it runs after the current
                // main-thread work, and clears the PTT flag right away; a normal release keeps the
                // bar and shows the thinking text.
                if (isCancel) {
                    // 取消录音
                    mainHandler.postDelayed(FloatingStatusTask(1), 0)
                    ChatManager.setFloatingPttActive(false)
                    micVisualizerView.reset()
                } else {
                    // 正常发送/结束录音
                    tvStatus.text = getString(R.string.thinking)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ChatManager.setFloatingListener(null)
        // isInitialized checks skip views that onCreate never assigned.
        if (::floatingView.isInitialized) windowManager.removeView(floatingView)
        if (::statusView.isInitialized) windowManager.removeView(statusView)
    }

    override fun onFloatingTextData(isUser: Boolean, text: String, talkId: Int, sentenceIndex: Int) {
        // 只有在悬浮窗模式下，才处理单向音频流的文本更新
        if (!ChatManager.isFloatingPttActive()) {
            return
        }
        // 确保在主线程执行
        mainHandler.post(app.floating.FloatingTextUpdate(isUser, this, text, sentenceIndex))
    }

    /**
     * isEnd marks the last piece of a reply. A new sentenceId restarts the queue, so pendingTasks
     * holds at most one entry and values.last() is the current piece, which is appended to
     * lastText: "Hi" then " there" types "Hi there".
     */
    private inner class FloatingTextUpdate(private val isEnd: Boolean, private val content: String, private val sentenceId: Int) : Runnable {
        override fun run() {

            // 2. 收到新的 sentenceId，重置队列
            if (sentenceId != playingSentenceIndex) {
                playingSentenceIndex = sentenceId
                pendingTasks.clear()
                syncedSet.clear()
                //关闭所有的动画
                typewriter.stop()
            }

            // 3. 存入队列
            pendingTasks[sentenceId] = content

            // 4. 更新 UI 显示状态
            if (!isEnd) {
                // 只有当状态条隐藏时才展示出来
                if (statusView.visibility == View.GONE) {
                    // Made visible at alpha 0 and faded in here; showStatus then sees VISIBLE and
                    // does not repeat the fade.
                    statusView.visibility = View.VISIBLE
                    statusView.alpha = 0f
                    statusView.animate().alpha(1f).setDuration(animDuration).start()
                }
                showStatus()
            }

            // 5. 逐条上屏 (只显示最新一条)
            if (pendingTasks.isNotEmpty()) {
                val finalContent = pendingTasks.values.last()
                val newText = lastText + finalContent
                lastText = newText
                // 启动动画显示
                typewriter.startAnimation(newText)
            }

            // 6. 队列清理：如果整条消息都结束了，清空队列
            if (!isEnd)
            {
                return
            }

            // The final piece is still typed above; state resets now, but the shown text stays
            // until the fade.
            pendingTasks.clear()
            syncedSet.clear()
            playingSentenceIndex = -1
            lastText = ""

            // The fade ends in GONE, so the next showing fades in from 0 again.
            mainHandler.postDelayed({
                // A new press within 1500 ms removes this fade, so the bar stays for the new
                // session.
                if (!isPressed) {
                    statusView.animate().alpha(0f).setDuration(animDuration)
                        .withEndAction { statusView.visibility = View.GONE }
                        .start()
                    typewriter.stop()
                }
            }, 1500)
        }

    }

    override fun onFloatingAudioData(opusData: ByteArray, talkId: Int) {
    }

    override fun onFloatingAudioEnd(errorCode: Int, talkId: Int) {
    }

    /**
     * Unlike the text, volume and sentence callbacks, this one is posted even when floating PTT is
     * inactive.
     */
    override fun onFloatingPlaybackEnd(){
        mainHandler.post(app.floating.FloatingStatusTask(this, 0))
    }

    override fun onFloatingVolumeUpdate(volume: Int) {
        // 只有在悬浮窗模式下，才处理单向音频流的音量更新
        if (!ChatManager.isFloatingPttActive()) {
            return
        }
        mainHandler.post(app.floating.FloatingUpdateTask(this, volume, 1))
    }
    override fun onFloatingSentenceStart(sentenceIndex: Int, talkId: Int){
        if (!ChatManager.isFloatingPttActive()) {
            return
        }
        // Shows the text stored for the sentence whose audio starts now.
        mainHandler.post(app.floating.FloatingUpdateTask(this, sentenceIndex, 0))
    }
    /**
     * Type 0 turns fakeSpeakMode on for any sentence index except -1; type 1 passes the volume on
     * only while fakeSpeakMode is off, so a playing sentence hides mic levels. Example: index 3
     * turns it on, and -1 turns it off so real volume shows again.
     */
    private inner class  FloatingUpdateTask(private val value: Int, private val type: Int) : Runnable {
        override fun run() {
            when(type)
            {
                0->{
                    micVisualizerView.fakeSpeakMode = (value != -1) // -1 表示不是 TTS
                }
                1->{
                    // 只有在悬浮模式且 TTS 未播放时，才更新真实音量
                    if(!micVisualizerView.fakeSpeakMode) micVisualizerView.updateVolume(value.toFloat())
                }
            }
        }
    }

    // type 0: 悬浮球（按住说话、拖动），1: 状态条（仅拖动）
    private inner class FloatingTouchListener(val params: WindowManager.LayoutParams, val type: Int) : View.OnTouchListener {

        /**
         * Returns true for down, move, up and cancel so this view keeps receiving the gesture;
         * other actions return false.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (touchSlop <= 0f) {
                        touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop.toFloat()
                    }
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    initialX = params.x
                    initialY = params.y
                    isDragging = false
                    moved = false
                    // 记录当前时间戳
                    lastTouchTime = System.currentTimeMillis()
                    // A press on the ball starts a new talk: text and animation left from before
                    // are cleared before floating PTT is switched on.
                    if (type == 0) {
                        // 按下悬浮球开始对讲
                        isPressed = true
                        // Drops the last reply's pending fade.
                        mainHandler.removeCallbacksAndMessages(null)
                        floatingView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).start()
                        bgView.animate().alpha(1f).setDuration(100).start()
                        pendingTasks.clear()
                        syncedSet.clear()
                        playingSentenceIndex = -1
                        lastText = ""
                        typewriter.stop()
                        tvContent.text = ""
                        ChatManager.setFloatingPttActive(true)
                        showStatus()
                    }
                    return true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - initialTouchX
                    val dy = event.rawY - initialTouchY
                    if (!isDragging) {
                        // 微小滑动忽略
                        if (abs(dx) < touchSlop && abs(dy) < touchSlop) return true
                        isDragging = true
                        moved = true
                        // 开始拖动时取消对讲
                        if (type == 0) handlePttUp(true)
                    }
                    // END 对齐时 x 从右边缘计算，BOTTOM 对齐时 y 从下边缘计算
                    val signX = if ((params.gravity and Gravity.END) == Gravity.END) -1 else 1
                    val signY = if ((params.gravity and Gravity.BOTTOM) == Gravity.BOTTOM) -1 else 1
                    // Example with BOTTOM|END: a finger moving 50 right and 30 up gives dx 50, dy
                    // -30, so x drops by 50 and y grows by 30, moving the ball right and up. The
                    // bar moves only vertically.
                    if (type == 0) params.x = initialX + signX * dx.toInt()
                    params.y = initialY + signY * dy.toInt()
                    windowManager.updateViewLayout(if (type == 0) floatingView else statusView, params)
                    return true
                }

                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // A gesture that moved saves the new position; one that did not ends the talk,
                    // treating ACTION_CANCEL as a cancel and ACTION_UP as a send.
                    if (moved) {
                        // 滑动结束后保存位置
                        val prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        if (type == 0) {
                            editor.putString("floating_pos", "custom")
                            editor.putInt("floating_custom_gravity", params.gravity)
                            editor.putInt("floating_custom_x", params.x)
                            editor.putInt("floating_custom_y", params.y)
                        } else {
                            editor.putInt("floating_status_y", params.y)
                        }
                        editor.apply()
                    } else if (type == 0) {
                        // 松开按钮结束对讲
                        handlePttUp(event.action == MotionEvent.ACTION_CANCEL)
                    }
                    isDragging = false
                    return true
                }
            }
            return false
        }
    }
}
