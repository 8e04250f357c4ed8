/*
 * Keeps process-wide SDK settings in one static instance along with lazily built values. The lazy
 * getters build their value on the first call and return the stored field after that, so the
 * fallback info and the flag are each computed once per process in the normal case.
 */
package app.identity;

import android.content.Context;

import config.ExtraConfig;
import info.DeviceInfo;
import util.SumAggregateProto;

// Process-wide SDK state
public final class SdkState {
    public static final SdkState instance = new SdkState();

    public Context context;

    public String appId;
    public DeviceInfo defaultInfo;
    public Boolean pbEnabled;
    public Boolean debugEnabled;
    public Boolean trackingEnabled;
    public ExtraConfig extraConfig;
    public String channelCode;

    public final DeviceInfo getDefaultInfo() {
        // Builds the fallback once: all three flags are false and every id and data field holds
        // the "__NULL__" marker. Later calls return this same object.
        if (this.defaultInfo == null) {
            DeviceInfo info = new DeviceInfo();
            info.hasPrimary = false;
            String placeholder = "__NULL__";
            info.primaryId = placeholder;
            info.primaryData = placeholder;
            info.hasSecondary = false;
            info.secondaryId = placeholder;
            info.hasExtra = false;
            info.extraId = placeholder;
            info.extraData = placeholder;
            info.extraInfo = placeholder;
            this.defaultInfo = info;
        }

        return this.defaultInfo;
    }

    // Reads the PB_ENABLED meta-data flag; enabled unless it parses as false
    public final Boolean isPbEnabled() {
        if (this.pbEnabled == null) {
            Object value = SumAggregateProto.getMetaData(this.context, "com.appinstall.PB_ENABLED");
            boolean enabled = true;
            if (value != null) {
                try {
                    // parseBoolean returns true only for "true" in any case. A meta-data value of
                    // "1" or "yes" therefore gives false, and only a missing value keeps the
                    // default of true.
                    enabled = Boolean.parseBoolean(String.valueOf(value));
                } catch (Exception e) {
                    enabled = true;
                }
            }

            // Cached after the first read, so later calls do not look at the meta-data again.
            this.pbEnabled = enabled;
        }

        return this.pbEnabled;
    }
}
