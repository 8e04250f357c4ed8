/*
 * Holds the collaborators a task needs, cast out of one settings object, and the two thread pools
 * that every task shares. applyConfig merges a server config into the held config and saves it
 * only when the two differ. It then mirrors the config's channel id into a second key-value store
 * under the app id.
 */
package app.identity;

import android.text.TextUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base class for tasks
 */
public abstract class BaseTask {
    public final InitWaiter state;
    public final StorageHolder storage;
    public final ConfigData config;
    public final StorageHolder storedConfig;
    public final HostContext host;
    public final ApiRequestManager session;
    public final FetchGate clock;
    public final String appKey;

    public static final ThreadPoolExecutor executor;
    public static final ThreadPoolExecutor ioExecutor;

    static {
        NamedThreadFactory factory = new NamedThreadFactory();
        LoggingRejectionHandler rejectionHandler = new LoggingRejectionHandler();

        // Each pool keeps its core threads (5 here, 3 for I/O). It adds threads up to 10 only once
        // its 30-slot queue is full and lets extra threads idle for 10 seconds. Tasks beyond that
        // go to the rejection handler.
        executor = new ThreadPoolExecutor(5, 10, 10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(30), factory, rejectionHandler);

        ioExecutor = new ThreadPoolExecutor(3, 10, 10L, TimeUnit.SECONDS,
                new LinkedBlockingQueue(30), factory, rejectionHandler);
    }

    public BaseTask(deps.FrameSettingsBuilder data) {
        this.state = (InitWaiter) data.initWaiter;
        this.storage = (StorageHolder) data.storage;
        this.host = (HostContext) data.host;
        this.config = (ConfigData) data.config;
        this.storedConfig = (StorageHolder) data.storedConfig;
        this.session = (ApiRequestManager) data.requestManager;
        this.clock = (FetchGate) data.fetchGate;
        // Read once at construction, so a task built before appId is set keeps null as its key.
        this.appKey = SdkState.instance.appId;
    }

    // Applies the configuration returned by the server and keeps its channel
    // value stored under the app key.
    public final void applyConfig(String responseCfg) {
        if (!TextUtils.isEmpty(responseCfg)) {
            ConfigData remote = ConfigData.parse(responseCfg);
            ConfigData current = this.config;

            // Saves only when the server config differs, so identical responses cause no write;
            // the instance saved is the held config after the merge.
            if (!current.equals(remote)) {
                current.merge(remote);
                storage.saveConfig(current);
            }

            if (!TextUtils.isEmpty(current.channelId)) {
                String val = current.channelId;
                final KeyValueStore secondary = (KeyValueStore) this.storedConfig.store;

                // Writes only when the stored value is missing or different, so a repeated
                // identical channel causes no write.
                String prev = secondary.get(this.appKey);
                if (prev == null || !prev.equals(val)) {
                    secondary.put(this.appKey, val);
                }
            }
        }
    }
}
