/*
 * Posts a wakeup report carrying the opening link when the config switches allow it. It then hands
 * any config in the response to applyConfig.
 */
package app.identity;

import android.net.Uri;

import java.util.HashMap;

public final class WakeupStatsTask extends MainThreadCallback {
    public final Uri uri;

    public WakeupStatsTask(deps.FrameSettingsBuilder data, Uri params) {
        super(data);
        this.uri = params;
    }

    // Reports a wakeup with the given link
    @Override
    public final Object call() {
        // When the switches are off, returns null at once and sends nothing.
        if (!ConfigData.isEnabled(config.switches)) {
            return null;
        }

        String target = "stats/wakeup";
        boolean encrypt = true;

        HashMap<String, Object> params = new HashMap<>();
        if (uri != null) {
            // Without a link, the report is sent with no ul parameter.
            params.put("ul", uri.toString());
        }

        String url = ApiRequestManager.buildApiUrl(target, encrypt);
        String payload = this.session.buildQueryString(params);

        ApiResult result = session.postData(url, session.buildCommonParams(), payload, false);

        // applyConfig ignores an empty config, so a response without one changes nothing.
        applyConfig(result.config);

        return null;
    }
}
