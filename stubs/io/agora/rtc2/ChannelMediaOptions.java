// Stand-in for Agora's RTC SDK (a host that cannot run here): the options of a join, kept as given.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean autoSubscribeVideo;
    public Boolean autoSubscribeAudio;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCameraTrack;
}
