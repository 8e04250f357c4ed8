// Stand-in for Agora's RTC SDK (a host that cannot run here): what an engine is made with.
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
