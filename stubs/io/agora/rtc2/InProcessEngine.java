// Stand-in for Agora's RTC SDK (a host that cannot run here): the engine, in-process. The channels
// are this process's: engines that join the same channel name see each other (joins, leaves, camera
// on/off, microphone on/off) and get each other's data-stream messages. Events come after the call
// that caused them returns, on the main thread, to the connection's handler and to the engine's.
// No media flows: a camera that is on shows as a first video frame of FRAME_WIDTH x FRAME_HEIGHT.
// The microphone opens on enableLocalAudio(true), which needs the RECORD_AUDIO permission.
package io.agora.rtc2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import io.agora.rtc2.video.VideoCanvas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class InProcessEngine extends RtcEngineEx {
    static final int FRAME_WIDTH = 720;
    static final int FRAME_HEIGHT = 1280;
    static final int OFFLINE_QUIT = 0;
    static final int ERR_FAILED = -1;
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_NOT_INITIALIZED = -7;
    static final int ERR_JOIN_REFUSED = -17;

    /** One engine's place in a channel. */
    private static final class Member {
        final InProcessEngine engine;
        final RtcConnection connection;
        final IRtcEngineEventHandler handler;

        Member(InProcessEngine engine, RtcConnection connection, IRtcEngineEventHandler handler) {
            this.engine = engine;
            this.connection = connection;
            this.handler = handler;
        }
    }

    /** Channel name to its members, in the order they joined. Guarded by itself. */
    private static final Map<String, List<Member>> CHANNELS = new HashMap<>();
    private static final List<InProcessEngine> ENGINES = new ArrayList<>();

    private final RtcEngineConfig config;
    private final List<Member> memberships = new ArrayList<>();
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private final Set<Integer> unwantedVideo = new HashSet<>();
    private VideoCanvas localCanvas;
    private boolean released;
    private int channelProfile;
    private boolean videoModule;
    private boolean localVideo = true;
    private boolean videoMuted;
    private boolean microphone;
    private int dataStreams;

    InProcessEngine(RtcEngineConfig config) {
        this.config = config;
        synchronized (CHANNELS) {
            ENGINES.add(this);
        }
    }

    static void releaseIdle() {
        synchronized (CHANNELS) {
            for (InProcessEngine engine : ENGINES) engine.released = engine.memberships.isEmpty();
            ENGINES.removeIf(engine -> engine.released);
        }
    }

    /** Delivers an event to a member later on the main thread, unless it has left by then. */
    private static void post(Member to, Consumer<IRtcEngineEventHandler> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (CHANNELS) {
                if (!to.engine.memberships.contains(to)) return;
            }
            if (to.handler != null) event.accept(to.handler);
            IRtcEngineEventHandler main = to.engine.config.mEventHandler;
            if (main != null && main != to.handler) event.accept(main);
        });
    }

    private static List<Member> othersOf(Member member) {
        List<Member> others = new ArrayList<>(CHANNELS.get(member.connection.channelId));
        others.remove(member);
        return others;
    }

    /** Tells `to` whether the camera of `from` is on, with the reason given for a camera that is on. */
    private static void reportVideo(Member from, Member to, int reasonOn) {
        int uid = from.connection.localUid;
        if (to.engine.unwantedVideo.contains(uid)) return;
        if (from.engine.sendsVideo()) {
            post(to, h -> h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STARTING, reasonOn, 0));
            post(to, h -> h.onFirstRemoteVideoFrame(uid, FRAME_WIDTH, FRAME_HEIGHT, 0));
        } else {
            post(to, h -> h.onRemoteVideoStateChanged(uid, Constants.REMOTE_VIDEO_STATE_STOPPED, Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED, 0));
        }
    }

    private boolean sendsVideo() {
        return videoModule && localVideo && !videoMuted;
    }

    private int videoChanged(boolean before) {
        synchronized (CHANNELS) {
            if (before == sendsVideo()) return 0;
            for (Member me : memberships)
                for (Member other : othersOf(me)) reportVideo(me, other, Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED);
        }
        return 0;
    }

    @Override
    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
            IRtcEngineEventHandler eventHandler) {
        synchronized (CHANNELS) {
            if (released) return ERR_NOT_INITIALIZED;
            if (token == null || connection == null || connection.channelId == null) return ERR_INVALID_ARGUMENT;
            List<Member> members = CHANNELS.computeIfAbsent(connection.channelId, name -> new ArrayList<>());
            for (Member member : members) {
                if (member.connection.localUid == connection.localUid) return ERR_JOIN_REFUSED;
            }
            Member me = new Member(this, connection, eventHandler);
            members.add(me);
            memberships.add(me);
            int uid = connection.localUid;
            post(me, h -> h.onJoinChannelSuccess(connection.channelId, uid, 0));
            for (Member other : othersOf(me)) {
                int otherUid = other.connection.localUid;
                post(me, h -> h.onUserJoined(otherUid, 0));
                reportVideo(other, me, Constants.REMOTE_VIDEO_STATE_REASON_INTERNAL);
                post(other, h -> h.onUserJoined(uid, 0));
                reportVideo(me, other, Constants.REMOTE_VIDEO_STATE_REASON_INTERNAL);
            }
        }
        return 0;
    }

    @Override
    public int leaveChannelEx(RtcConnection connection) {
        synchronized (CHANNELS) {
            for (Member me : memberships) {
                if (me.connection != connection) continue;
                for (Member other : othersOf(me)) post(other, h -> h.onUserOffline(connection.localUid, OFFLINE_QUIT));
                memberships.remove(me);
                CHANNELS.get(connection.channelId).remove(me);
                return 0;
            }
        }
        return ERR_INVALID_ARGUMENT;
    }

    /** Leaves the default channel: only joinChannelEx joins here, so there is none to leave. */
    @Override
    public int leaveChannel() {
        return 0;
    }

    @Override
    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        return setupRemoteVideo(canvas);
    }

    /** Binds a remote user's view; null lets go of them all. */
    @Override
    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas == null) remoteCanvases.clear();
        else remoteCanvases.put(canvas.uid, canvas);
        return 0;
    }

    @Override
    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    @Override
    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    @Override
    public int enableVideo() {
        boolean before = sendsVideo();
        videoModule = true;
        return videoChanged(before);
    }

    @Override
    public int enableLocalVideo(boolean enabled) {
        boolean before = sendsVideo();
        localVideo = enabled;
        return videoChanged(before);
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        boolean before = sendsVideo();
        videoMuted = muted;
        return videoChanged(before);
    }

    @Override
    public int muteRemoteVideoStream(int uid, boolean muted) {
        if (muted) unwantedVideo.add(uid);
        else unwantedVideo.remove(uid);
        return 0;
    }

    @Override
    public int enableLocalAudio(boolean enabled) {
        if (enabled && config.mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) return ERR_FAILED;
        synchronized (CHANNELS) {
            if (microphone == enabled) return 0;
            microphone = enabled;
            for (Member me : memberships) {
                int uid = me.connection.localUid;
                for (Member other : othersOf(me)) post(other, h -> h.onUserMuteAudio(uid, !enabled));
            }
        }
        return 0;
    }

    @Override
    public int createDataStream(DataStreamConfig config) {
        return ++dataStreams;
    }

    /** Sends the message to every other member of each channel this engine is in. */
    @Override
    public int sendStreamMessage(int streamId, byte[] message) {
        if (streamId < 1 || streamId > dataStreams || message == null) return ERR_INVALID_ARGUMENT;
        byte[] data = message.clone();
        synchronized (CHANNELS) {
            for (Member me : memberships) {
                int uid = me.connection.localUid;
                for (Member other : othersOf(me)) post(other, h -> h.onStreamMessage(uid, streamId, data));
            }
        }
        return 0;
    }
}
