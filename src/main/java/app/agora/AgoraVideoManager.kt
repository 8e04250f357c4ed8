/*
 * Drives an Agora RTC call from the Android side of a Flutter app: it creates the engine on first
 * join, joins a channel through a fresh RtcConnection as an audience member, and keeps one
 * JoinUser per uid in viewStates with its TextureView and avatar placeholder. Per-user changes go
 * through setViewStateField, which writes the JoinUser field and then copies the user into
 * remoteViewRegistry when one is set, while call events reach Dart through methodChannel, some of
 * them posted to the UI thread by invokeOnUi. leaveAndReset undoes a join: it stops the SoundPool
 * sounds and drops views whose label lacks the "qx_" prefix. It then either destroys the engine,
 * when there is no connection, or leaves the saved connection and posts a rejoin built from the
 * saved appId, channel, token and uid. The videoMuted flag is recomputed from localVideoEnabled
 * and remoteVideoMuted whenever either of them changes.
 */
package app.agora

import app.activityresult.RemoteViewRegistry
import app.avatar.ShowAvatarTask
import app.cache.CacheConfig
import app.codec.TaskRunnable
import app.ids.IdGenerator
import app.rtc.JoinUser
import app.rtc.PacketHolder
import app.text.StringExtensions
import app.ui.RunOnUiTask
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.SoundPool
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.zallenor.im.MainActivity
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.VideoCanvas
import io.flutter.plugin.common.MethodChannel

/**
 * 声网 RTC 视频通话管理器。
 *
 * <ul>
 *   <li>创建 Agora RTC 引擎，加入 / 离开频道</li>
 *   <li>停止各 SoundPool 音效</li>
 *   <li>管理视频视图（TextureView）与头像占位视图</li>
 *   <li>通过 Flutter MethodChannel 向 Dart 层推送通话状态事件</li>
 *   <li>通过 sendStreamMessage 发送数据流消息</li>
 * </ul>
 */
class AgoraVideoManager(
    /** MainActivity 引用 —— 用于获取 Service / Context / UI 线程调度 */
    val mainActivity: MainActivity,
    /** uiActivity —— 用于 UI 线程调度的 Activity */
    val uiActivity: Activity,
    /** Flutter MethodChannel —— 向 Dart 层回调通话状态 */
    val methodChannel: MethodChannel
) {
    // ── SoundPool 音效池 ──
    var ringingPool: SoundPool? = null
    /**
     * Each sound below is a pool, a loaded sound id that keys soundPlaying, and the stream id
     * returned by play that stop needs; the ringing stream is the only one stopAllSounds stops
     * regardless of soundsEnabled.
     */
    @JvmField var ringingPlaying = false
    var ringingSoundId = 0
    var ringingStreamId = 0

    /**
     * Dialing tone set; stopAllSounds stops it only while soundsEnabled is true.
     */
    var dialingPool: SoundPool? = null
    @JvmField var dialingPlaying = false
    var dialingSoundId = 0
    var dialingStreamId = 0

    /**
     * Connected tone set; stopAllSounds stops it only while soundsEnabled is true.
     */
    var connectedPool: SoundPool? = null
    @JvmField var connectedPlaying = false
    var connectedSoundId = 0
    var connectedStreamId = 0

    /**
     * Ended tone set; stopAllSounds stops it only while soundsEnabled is true.
     */
    var endedPool: SoundPool? = null
    @JvmField var endedPlaying = false
    var endedSoundId = 0
    var endedStreamId = 0

    // ── Agora RTC 引擎 ──
    @JvmField var rtcEngine: RtcEngine? = null  // Agora 引擎实例

    // ── 频道与身份 ID ──
    var joinSoundId = 0       // 入场音效 ID
    var joinStreamId = 0      // 入场音效播放流 ID
    /**
     * setLocalVideoEnabled writes isVideoMuted for this uid, so it only has an effect once
     * viewStates holds an entry for it; leaveAndReset puts it back to 0.
     */
    var localUid = 0          // 本地 uid —— 用于同步本地视频静音状态
    var remoteUid = 0

    // ── 数据流 ──
    var streamId = 0          // 数据流 ID —— 用于 sendStreamMessage
    /**
     * Set to localVideoEnabled || remoteVideoMuted, so it is true whenever either side's camera is
     * on.
     */
    var videoMuted = false;
    var remoteMuted = false

    /**
     * stopJoinSound stops joinStreamId on this pool when the pool exists, and marks joinSoundId as
     * not playing either way.
     */
    var joinPool: SoundPool? = null
    var channelJoined = false
    var enabled = true

    // ── 频道连接管理 ──
    @JvmField var connection: RtcConnection? = null  // 频道连接，用于 leaveChannelEx 和 setupRemoteVideoEx
    /**
     * The uid passed to joinChannel, not the connection's own local uid; leaveAndReset only
     * rejoins when this is non-zero.
     */
    @JvmField var connectedUid = 0  // 已连接的 uid，leaveAndReset 时校验
    var channelToken = ""  // Agora Token，leaveAndReset 重新加入时使用
    var appId = ""        // Agora AppId，leaveAndReset 重新加入时使用
    var channelName = ""  // Agora 频道名，leaveAndReset 重新加入时使用

    /**
     * Set on every joinChannel: true only when an old connection existed and its channelId equals
     * the new channel name.
     */
    @JvmField var sameChannel = false           // 新频道是否与旧连接的频道相同

    var localVideoEnabled = false     // 本地摄像头是否处于启用状态
    var remoteVideoMuted = false      // 远端摄像头未静音时为 true
    var callInBackground = false
    @JvmField var speakerEnabled = false
    @JvmField var soundsEnabled = true          // 为 true 时 stopAllSounds 同时停止其余三个音效池

    // ══════════════════════════════════════════════
    //   runtime 变量
    // ══════════════════════════════════════════════

    // ── 头像与渲染 ──
    val pendingUids: ArrayList<Int> = ArrayList()
    /**
     * When null, setViewStateField updates the JoinUser but skips the copy into a registry;
     * leaveAndReset clears it.
     */
    var remoteViewRegistry: RemoteViewRegistry? = null  // 视图状态同步目标（由 setViewStateField 写入）
    var cacheConfig: CacheConfig? = null
    /**
     * Keyed by sound id, so sounds that still have the default id 0 share a single entry.
     */
    val soundPlaying: LinkedHashMap<Int, Boolean> = LinkedHashMap()   // 音效播放状态缓存

    // ── Agora 事件回调 ──
    val streamMessenger: StreamMessenger = StreamMessenger(this)
    // joinChannelEx 使用的事件处理器
    val joinListener: RtcEventHandler = RtcEventHandler(this)
    // RTC 引擎事件处理器（创建引擎时设为 mEventHandler）
    val rtcEventHandler: EngineEventHandler = EngineEventHandler(this)
    // 头像背景资源（按 uid % 8 选取）
    val avatarColors = intArrayOf(
        2131230859, 2131230857, 2131230861, 2131230856,
        2131230854, 2131230853, 2131230855, 2131230858
    )

    // ══════════════════════════════════════════════
    //   远程用户状态
    // ══════════════════════════════════════════════

    /** 用户视图状态（uid → JoinUser） */
    @JvmField val viewStates: LinkedHashMap<Int, JoinUser> = LinkedHashMap()
    /** 按 nativeViewLabel 保存的 PacketHolder（"qx_" 前缀为 joinChannel 中创建的条目） */
    val userStates: LinkedHashMap<String, PacketHolder> = LinkedHashMap()

    // ══════════════════════════════════════════════
    //   方法
    // ══════════════════════════════════════════════

    /** 在 UI 线程执行 MethodChannel 回调 */
    fun invokeOnUi(method: String, arguments: Map<*, *>?) {
        // The UI task carries this manager, the method name and the arguments; runOnUiThread may
        // run it at once when already on the UI thread.
        val task = RunOnUiTask(this, method, arguments, 20)
        uiActivity.runOnUiThread(task)
    }

    /**
     * 加入频道。引擎不存在时先创建；已有连接时先离开旧连接。
     * 使用 EX 系列 API（joinChannelEx）配合 RtcConnection 加入。
     */
    fun joinChannel(
        uid: Int,              // 用户 ID
        appId: String,         // Agora 应用 ID
        channelName: String,   // 频道名
        token: String          // Agora Token（鉴权）
    ) {
        // 连接使用的本地 uid：取时间戳低 31 位，避免为 0 或与 uid 相同
        var connId = (System.currentTimeMillis() and 0x7FFFFFFFL).toInt()
        // Masking to 31 bits keeps the value non-negative; the increment steps off the two values
        // it must not take, e.g. a masked value equal to uid 5000 becomes 5001.
        if (connId == 0 || connId == uid) connId++

        val context = mainActivity

        // 创建引擎实例
        if (rtcEngine == null) {
            // The engine is only built on the first join; any exception or a null from create
            // leaves rtcEngine null and ends the join with nothing else changed.
            try {
                val config = RtcEngineConfig()
                config.mContext = context
                config.mAppId = appId              // Agora AppId
                // Engine-wide events go to rtcEventHandler, while the per-connection join below
                // reports to joinListener.
                config.mEventHandler = rtcEventHandler  // 事件处理器
                rtcEngine = RtcEngine.create(config) ?: return  // 创建引擎，失败返回
                rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)  // 直播模式
                rtcEngine?.enableVideo()  // 启用视频
            } catch (e: Exception) {
                return  // 引擎创建失败直接返回
            }
        }

        // The EX join and leave calls need RtcEngineEx; when the engine is not one, the join is
        // silently skipped.
        val eng = rtcEngine as? RtcEngineEx ?: return

        // 已有连接时先离开旧连接
        val oldConn = connection
        // Only one connection is held at a time, so the previous one is left before the new one is
        // joined, and sameChannel records whether the channel changed.
        if (oldConn != null) {
            sameChannel = channelName == oldConn.channelId  // 判断是否同一频道
            eng.leaveChannelEx(oldConn)
            connection = null
        } else {
            sameChannel = false
        }

        // 创建频道连接配置
        val conn = RtcConnection(channelName, connId)

        // 频道媒体选项配置：控制推流和拉流行为
        val options = ChannelMediaOptions().apply {
            channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING          // 直播模式
            // Audience role with both publish flags false: this connection only receives remote
            // audio and video and sends nothing.
            clientRoleType = Constants.CLIENT_ROLE_AUDIENCE                       // 观众角色
            autoSubscribeVideo = true                                             // 自动订阅远端视频
            autoSubscribeAudio = true                                             // 自动订阅远端音频
            publishMicrophoneTrack = false                                        // 不推送麦克风
            publishCameraTrack = false                                            // 不推送摄像头
        }

        // The connection and credentials are saved only when joinChannelEx returns 0; on failure
        // connection stays null, which leads leaveAndReset to destroy the engine.
        if (eng.joinChannelEx(token, conn, options, joinListener) == 0) {
            connection = conn
            connectedUid = uid
            channelToken = token
            this.appId = appId
            this.channelName = channelName
        }

        // The view state is created whether or not the join succeeded, and an existing entry for
        // the uid is reused with its current views.
        if (viewStates[uid] == null) {
            val textureView: TextureView?
            // 为该 uid 创建 TextureView 和 avatarCL
            val label = IdGenerator.generate(uid, "qx_")
            val user = JoinUser(uid, 720, 1280, false, 0, 4190208, label, "", "")
            viewStates[uid] = user
            // The label keys userStates, and leaveAndReset keeps the entries whose label starts
            // with "qx_".
            userStates[label] = PacketHolder()
            textureView = TextureView(context)
            viewStates[uid]!!.textureView = textureView
            // The avatar is built from the new JoinUser, whose avatar URL and nickname are still
            // empty strings at this point.
            viewStates[uid]!!.avatarCL = createAvatarView(viewStates[uid]!!, context)
        }
    }

    /**
     * 启用本地音频，带 1 次重试。
     * @param retryCount 当前重试次数
     */
    fun enableLocalAudioWithRetry(retryCount: Int?) {
        // Trace: null becomes 0; a failure recurses with 1; a second failure gives next = 2, which
        // reports enableAudioFailed to Dart, so there are two attempts at most.
        val retry = retryCount ?: 0
        // With no engine the result is taken as -1 and counts as a failure.
        val result = rtcEngine?.enableLocalAudio(true) ?: -1
        if (result < 0) {
            val next = retry + 1
            if (next < 2) {
                enableLocalAudioWithRetry(next)
            } else {
                // 2 次均失败，通知 flutter 层
                methodChannel.invokeMethod("enableAudioFailed", null)
            }
        }
    }

    /**
     * 离开频道并清空状态。
     * 没有 RtcConnection 时销毁引擎；否则离开该连接，并在 UI 线程用保存的参数重新加入。
     */
    fun leaveAndReset() {
        // The join sound and ringing are always stopped here; the other three only while
        // soundsEnabled is true.
        stopAllSounds()  // 停止所有音效播放
        rtcEngine?.leaveChannel()  // 离开 Agora 频道
        rtcEngine?.setupRemoteVideo(null)  // 移除远端视图
        rtcEngine?.setupLocalVideo(null)   // 移除本地视图
        videoMuted = false
        remoteMuted = false
        localVideoEnabled = false           // 重置本地摄像头状态
        remoteVideoMuted = false            // 重置远端摄像头状态
        channelJoined = false
        remoteUid = 0
        localUid = 0

        // 清除 nativeViewLabel 不以 "qx_" 开头的 viewStates/userStates，并从父视图移除其视图
        run {
            // Keys and labels are gathered first and removed after the loop, because removing from
            // a LinkedHashMap while iterating over it throws ConcurrentModificationException.
            val keysToRemove = ArrayList<Int>()
            val namesToRemove = ArrayList<String>()
            for ((uid, user) in viewStates) {
                val labelVal = user.nativeViewLabel
                if (labelVal.startsWith("qx_", false)) continue
                // Each view is detached from its parent so that it can be dropped and a later join
                // attaches fresh views.
                user.textureView?.let { tv -> (tv.parent as? ViewGroup)?.removeView(tv) }  // 移除 TextureView
                user.textureView = null
                user.avatarCL?.let { av -> (av.parent as? ViewGroup)?.removeView(av) }     // 移除头像视图
                user.avatarCL = null
                keysToRemove.add(uid)
                namesToRemove.add(labelVal)
            }
            for (k in keysToRemove) { viewStates.remove(k) }
            for (n in namesToRemove) { userStates.remove(n) }
        }

        pendingUids.clear()
        remoteViewRegistry = null
        // With no saved connection the engine reference is cleared and the engine destroyed, so
        // the next joinChannel has to build a new one.
        val conn = connection ?: run {
            // 没有 connection 时直接销毁引擎
            rtcEngine = null
            RtcEngine.destroy()
            return
        }
        val token = channelToken
        val appId = appId
        val channelName = channelName
        val uid = connectedUid
        // When any saved value is missing, the connection is neither left nor cleared here and the
        // engine stays alive.
        if (token.isNotEmpty() && channelName.isNotEmpty() && uid != 0) {
            val engine = rtcEngine as? RtcEngineEx ?: return
            engine.leaveChannelEx(conn)
            // Cleared before the rejoin is posted so that the next joinChannel does not try to
            // leave this connection again.
            connection = null

            // 在主线程执行
            uiActivity.runOnUiThread(
                DelayedRetryRunnable(this, appId, channelName, token, uid, 0)
            )
        }
    }

    /**
     * 远端摄像头关闭/开启状态变化回调：更新视图状态并通知 Dart 层。
     */
    fun onRemoteVideoMuted(uid: String, muted: Boolean) {
        // 通知 Dart 层远端摄像头状态变化
        val args: HashMap<String?, Any?> = hashMapOf(
            Pair("uid", uid),
            Pair("cameraMuted", muted)
        )
        // Stored inverted: muted = true gives remoteVideoMuted = false, matching the field's "true
        // when not muted" meaning.
        remoteVideoMuted = !muted
        // The uid arrives as a String and must parse as an Int, otherwise toInt throws.
        setViewStateField(uid.toInt(), "isVideoMuted", muted)
        invokeOnUi("onRemoteVideoStateChanged", args)

        // 更新全局视频状态标记
        videoMuted = (localVideoEnabled || remoteVideoMuted)

        // The avatar refresh is only posted when activityState reports active; otherwise only the
        // state and the Dart event are updated.
        val isInVideo = mainActivity.activityState?.active == true
        if (isInVideo) {
            val main = uiActivity as MainActivity
            main.context.runOnUiThread(ShowAvatarTask(main, 1))
        }
    }

    // ══════════════════════════════════════════════
    //   视频视图管理
    // ══════════════════════════════════════════════

    /**
     * 通过 sendStreamMessage 以 UTF-8 向频道发送消息。
     */
    fun sendStreamMessage(message: String) {
        // Encoded as UTF-8, so a two-character string such as "你好" is sent as 6 bytes.
        val bytes = message.toByteArray(Charsets.UTF_8)
        // Sent on the current streamId with the engine's return value ignored; nothing is sent
        // while rtcEngine is null.
        rtcEngine?.sendStreamMessage(streamId, bytes)
    }

    /**
     * 根据 JoinUser 创建头像占位视图（ConstraintLayout）。
     * 显示头像 URL（圆形裁剪），或背景资源 + 名称首字/表情符号。
     *
     * @param user 用户信息
     * @param context Android 上下文
     * @return ConstraintLayout —— 头像占位视图
     */
    fun createAvatarView(
        user: JoinUser,
        context: Context
    ): ConstraintLayout {
        val inflater = LayoutInflater.from(context)
        val layoutId = 2131492901
        val inflated = inflater.inflate(layoutId, null)
        // Inflated without a parent, so the caller is responsible for attaching the returned
        // layout.
        val avatarLayout = inflated as ConstraintLayout

        val uid = user.uid
        val avatarUrl = user.avatarUrl
        val nickname = user.nickname

        val logoIv = avatarLayout.findViewById<ImageView>(2131296580)
        val logoBgView = avatarLayout.findViewById<FrameLayout>(2131296513)
        val nicknameChar = avatarLayout.findViewById<TextView>(2131296935)

        // A non-empty avatar URL shows the circle-cropped image and hides the
        // background-and-letter view; otherwise the reverse applies.
        if (StringExtensions.isNotEmpty(avatarUrl)) {
            Glide.with(context).load(avatarUrl).circleCrop().into(logoIv)
            logoBgView.visibility = View.GONE
            logoIv.visibility = View.VISIBLE
        } else {
            logoBgView.visibility = View.VISIBLE
            logoIv.visibility = View.GONE

            // 按用户 ID 轮转选择头像背景
            val colorIndex = Math.floorMod(uid, 8)
            // floorMod keeps the index in 0..7 even for negative uids, e.g. uid 13 and uid -3 both
            // map to index 5.
            if (colorIndex < avatarColors.size) {
                logoBgView.setBackgroundResource(avatarColors[colorIndex])
            }

            // ── 头像文字颜色：从 SharedPreferences 读取 AVATAR_TEXT_THEMES ──
            var textColors: List<String> = listOf(
                "ffFFFFFF", "ffFFFFFF", "ffFFFFFF", "ffFFFFFF",
                "ffFFFFFF", "ffFFFFFF", "ffFFFFFF", "ffFFFFFF")

            // Reads the list stored under the Flutter shared-preferences file with its "flutter."
            // key prefix; a missing key keeps the eight defaults.
            val prefs = mainActivity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val json = prefs.getString("flutter.AVATAR_TEXT_THEMES", null)
            if (json != null) {
                try {
                    val gson = Gson()
                    val type = StringListType().type
                    val list = gson.fromJson<List<String>>(json, type)
                    // Entries without the "ff" alpha prefix get it, so "123456" becomes
                    // "ff123456", an opaque colour; a parse failure keeps the defaults.
                    textColors = list.map { if (it.startsWith("ff", false)) it else "ff$it" }
                } catch (_: Exception) {
                }
            }

            // 按 colorIndex 取对应文本颜色
            if (colorIndex < textColors.size) {
                try {
                    // The index is the same one used for the background, so text and background
                    // colours stay paired, and a colour string that cannot be parsed falls back to
                    // white.
                    nicknameChar.setTextColor(Color.parseColor("#${textColors[colorIndex]}"))
                } catch (_: Exception) {
                    nicknameChar.setTextColor(Color.WHITE)
                }
            }

            // ── 首字显示：从 nickname 提取第一个表情符号，否则取首字符大写 ──
            var displayChar: String? = null
            // The loop scans for the first character recognised as an emoji or symbol; when none
            // is found, the first character uppercased is shown instead.
            if (StringExtensions.isNotEmpty(nickname)) {
                val name = nickname
                val len = name.length
                var i = 0
                while (i < len) {
                    val cp = name[i].code
                    // Worked pair: D83D followed by DE00 gives 0x10000 + 0x3D*1024 + 0x200 =
                    // 0x1F600, which lies inside 0x1D000..0x1F77F, so both chars are taken.
                    if (cp in 0xD800..0xDBFF) {
                        // 高代理：组合码点后检测表情符号区间
                        val full = 0x10000 + (cp - 0xD800) * 1024 + (name[i + 1].code - 0xDC00)
                        if (full in 0x1D000 until 0x1F780) {  // 表情符号区间
                            displayChar = name.substring(i, i + 2)
                            break
                        }
                        // Only one step is taken here, so the low surrogate is examined next in
                        // the BMP branch, where it matches none of the ranges.
                        i += 1
                    } else if (Character.isHighSurrogate(name[i])) {
                        // 后跟 U+20E3（组合键帽）时一起显示
                        if (name[i + 1] == '\u20E3') {
                            displayChar = name.substring(i, i + 2)
                            break
                        }
                        i += 1
                    } else {
                        val ch = name[i]
                        // Single BMP characters in these ranges and the listed symbols are taken
                        // as the display character on their own.
                        if (ch in '\u2100'..'\u27FF') {
                            displayChar = name.substring(i, i + 1)
                            break
                        }
                        if (ch in '⬅'..'⬇') {
                            displayChar = name.substring(i, i + 1)
                            break
                        }
                        if (ch in '⤴'..'⤵') {
                            displayChar = name.substring(i, i + 1)
                            break
                        }
                        if (ch in '㊗'..'㊙') {
                            displayChar = name.substring(i, i + 1)
                            break
                        }
                        // 单个字符的表情符号
                        if (ch == '©' || ch == '®' || ch == '〽' || ch == '〰'
                            || ch == '⭕' || ch == '⬜' || ch == '⬛' || ch == '⭐'
                        ) {
                            displayChar = name.substring(i, i + 1)
                            break
                        }
                        i += 1
                    }
                }
                // Fallback: "bob" shows "B"; a nickname that is empty per StringExtensions shows
                // "-".
                if (displayChar == null || !StringExtensions.isNotEmpty(displayChar)) {
                    displayChar = if (name.isEmpty()) {
                        "-"
                    } else {
                        name.substring(0, 1).uppercase()
                    }
                }
            } else {
                displayChar = "-"
            }
            nicknameChar.text = displayChar
        }
        return avatarLayout
    }

    /**
     * 设置本地/远端渲染视图。
     *
     * @param uid 用户 ID
     * @param isLocal 是否本地用户（本地/远端使用不同的 setup 方法）
     */
    fun setupRemoteView(
        uid: Int,
        isLocal: Boolean
    ) {
        // Returns early once setup has succeeded for this uid, or when no TextureView exists yet,
        // so repeated calls are cheap.
        if (viewStates[uid]?.isSetupAgoraVideo == true) return
        viewStates[uid]?.textureView ?: return

        val result: Int?
        if (isLocal) {
            // 获取 TextureView 并构建本地视频画布
            val tv = viewStates[uid]?.textureView!!
            // Hidden render mode fills the view and crops the video to fit.
            val canvas = VideoCanvas(tv, Constants.RENDER_MODE_HIDDEN, uid)
            result = rtcEngine?.setupLocalVideo(canvas)
            // These writes go through setViewStateField so each change is also copied into
            // remoteViewRegistry.
            setViewStateField(uid, "textureView", viewStates[uid]?.textureView!!)

            // 创建头像占位
            val user = viewStates[uid]!!
            // A new avatar layout replaces the one made in joinChannel, and the old one is not
            // removed from its parent here.
            val avatarView = createAvatarView(user, mainActivity)
            setViewStateField(uid, "avatarCL", avatarView)

            // 同步视频静音状态
            setViewStateField(uid, "isVideoMuted", !videoMuted)
        } else {
            val tv = viewStates[uid]!!.textureView!!
            val nativeViewLabel = viewStates[uid]?.nativeViewLabel
            // "qx_" labels come from joinChannel, so their video is bound to the current
            // connection and not to the engine's default channel.
            val isQxPrefixed = nativeViewLabel?.startsWith("qx_", false) ?: false

            val canvas = VideoCanvas(tv, Constants.RENDER_MODE_HIDDEN, uid)

            // "qx_" 前缀的视图通过当前 connection 使用 setupRemoteVideoEx
            result = if (isQxPrefixed) {
                val conn = connection
                val engine = rtcEngine as? RtcEngineEx
                // Without a connection or an EX engine the result is null, the setup flag stays
                // false, and a later call will try again.
                if (conn != null && engine != null) engine.setupRemoteVideoEx(canvas, conn) else null
            } else {
                rtcEngine?.setupRemoteVideo(canvas)
            }
        }

        // Only a 0 return marks the uid as set up; any error code leaves it open to a retry.
        if (result == 0) {
            viewStates[uid]?.isSetupAgoraVideo = true
        }
    }

    // ══════════════════════════════════════════════
    //   音效管理
    // ══════════════════════════════════════════════

    /** 停止所有正在播放的音效 */
    fun stopAllSounds() {
        stopJoinSound()  // 入场音效

        // 停止播放 + 标记未播放状态
        val ringStreamId = ringingStreamId
        val rp = ringingPool
        if (rp != null) rp.stop(ringStreamId)
        // The played flag is cleared even when the pool is null, so soundPlaying reads false after
        // this call.
        soundPlaying[ringingSoundId] = false

        // When soundsEnabled is false, only the join and ringing sounds are stopped and the other
        // flags are left as they were.
        if (soundsEnabled) {
            val dialStreamId = dialingStreamId
            val dp = dialingPool
            if (dp != null) dp.stop(dialStreamId)
            soundPlaying[dialingSoundId] = false

            val connStreamId = connectedStreamId
            val cp = connectedPool
            if (cp != null) cp.stop(connStreamId)
            soundPlaying[connectedSoundId] = false

            val endStreamId = endedStreamId
            val ep = endedPool
            if (ep != null) ep.stop(endStreamId)
            soundPlaying[endedSoundId] = false
        }
    }

    /** 停止入场音效 */
    fun stopJoinSound() {
        val streamId = joinStreamId
        val pool = joinPool
        if (pool != null) {
            pool.stop(streamId)
        }
        soundPlaying[joinSoundId] = false
    }

    // ══════════════════════════════════════════════
    //   本地视频控制
    // ══════════════════════════════════════════════

    /**
     * 开启/关闭本地摄像头，并同步本地视频状态。
     *
     * @param enable true=开启摄像头，false=关闭摄像头
     * @param syncDart 开启时是否通知 Dart 层 cameraIsInit
     */
    fun setLocalVideoEnabled(enable: Boolean, syncDart: Boolean) {
        // Turning off capture and muting the published stream are done together so both stay in
        // step with enable.
        rtcEngine?.enableLocalVideo(enable)      // 禁用/启用本地视频
        rtcEngine?.muteLocalVideoStream(!enable) // 取消/设置本地视频流静音

        if (enable) {
            localVideoEnabled = true
            // 未连接蓝牙 SCO 时更新音频路由
            val audioMgr = mainActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // The audio route is refreshed only when Bluetooth SCO is off, so a headset route
            // stays as it is when the camera turns on.
            val bt = audioMgr.isBluetoothScoOn
            if (!bt) {
                val main = uiActivity as MainActivity
                main.updateAudioRoute()
            }

            // cameraIsInit is sent only on enable with syncDart true, never on disable.
            if (syncDart) {
                methodChannel.invokeMethod("cameraIsInit", null)
            }
        } else {
            localVideoEnabled = false
        }

        // 同步本地用户的 JoinUser 状态
        setViewStateField(localUid, "isVideoMuted", !localVideoEnabled)

        // Same formula as in onRemoteVideoMuted; e.g. camera off with the remote camera on still
        // leaves videoMuted true.
        videoMuted = localVideoEnabled || remoteVideoMuted
    }

    // ══════════════════════════════════════════════
    //   JoinUser 字段设置工具方法
    // ══════════════════════════════════════════════

    /**
     * 设置用户状态字段，并同步到 remoteViewRegistry。
     *
     * @param uid 用户 UID
     * @param fieldName 字段名（见 JoinUser）
     * @param value 字段值
     */
    fun setViewStateField(uid: Int, fieldName: String, value: Any) {
        // Unknown uids are ignored, and so are unknown field names (the else branch returns),
        // which means neither case touches remoteViewRegistry.
        if (!viewStates.containsKey(uid)) return
        val user = viewStates[uid]

        if (user != null) {
            // Each value is cast to the field's type, so a wrong type such as an Int for
            // "nickname" throws ClassCastException.
            when (fieldName) {
                "isVideoMuted" -> user.isVideoMuted = value as Boolean
                "isAudioMuted" -> user.isAudioMuted = value as Boolean
                "isReceiveFirstVideoFrame" -> user.isReceiveFirstVideoFrame = value as Boolean
                "nickname" -> user.nickname = value as String
                "avatarUrl" -> user.avatarUrl = value as String
                "isSupportMultipleCameraTask" -> user.isSupportMultipleCameraTask = value as Boolean
                "osVersion" -> user.osVersion = value as Int
                "nativeViewLabel" -> user.nativeViewLabel = value as String
                "networkQuality" -> user.networkQuality = value as Int
                "agoraVideoRemoteState" -> user.agoraVideoRemoteState = value as Int
                "agoraVideoRemoteReason" -> user.agoraVideoRemoteReason = value as Int
                "chatId" -> user.chatId = value as Int
                "isSetupAgoraVideo" -> user.isSetupAgoraVideo = value as Boolean
                "devicesSystem" -> user.devicesSystem = value as Int
                "height" -> user.height = value as Int
                "width" -> user.width = value as Int
                "isJoin" -> user.isJoin = value as Boolean
                "isRemoteCameraIsFroze" -> user.isRemoteCameraIsFroze = value as Boolean
                "textureView" -> user.textureView = value as TextureView
                "avatarCL" -> user.avatarCL = value as ConstraintLayout
                "isLocal" -> user.isLocal = value as Boolean
                else -> return
            }
        }

        // 同步到 remoteViewRegistry
        remoteViewRegistry?.let {
            // The same JoinUser object is put into the registry under its uid, replacing any
            // earlier entry.
            it.registry.put(uid, user!!)
        }
    }

    // ══════════════════════════════════════════════
    //   远端状态更新
    // ══════════════════════════════════════════════

    /**
     * 在 UI 线程更新摄像头状态。activityState 处于激活状态且 muted 为 false 时不处理。
     *
     * @param uid 用户 UID
     * @param muted 摄像头是否关闭
     */
    fun updateCameraMuted(uid: String, muted: Boolean) {
        val isInVideo = mainActivity.activityState?.active == true
        // Skips an unmute while activityState reports active; a mute, or any call while inactive,
        // is handed to a UI-thread task.
        if (isInVideo && !muted) return

        // 主线程切换 UI
        mainActivity.runOnUiThread(TaskRunnable(this, muted, 4))
    }

    /** A disposed platform view lets go of its label's surface, unless a newer view holds it. */
    fun updateNVSurfaceViewByLabel(label: String, hashCode: Int) {
        // Unknown labels are ignored.
        val holder = userStates[label] ?: return
        // Cleared only when the stored view's hashCode matches, so a newer platform view
        // registered under the same label is kept.
        if (holder.platformView?.hashCode() == hashCode) holder.platformView = null
    }

}
