/*
 * Runs a fetch on the shared executor and blocks the worker until initialization reaches a final
 * state or the subclass timeout passes. The waiter's state then picks the outcome: SUCCEEDED leads
 * to buildResult, COMPLETED to a failure with code -12 that carries the stored init message, and
 * anything else, FAILED included, to a timeout failure with code -4. onResult passes a success
 * status to onSuccess and every other status to onFailure.
 */
package app.identity;

import android.text.TextUtils;

import channel.ChannelInfo;
import common.IdGenerator;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for tasks that wait for initialization before building their result
 */
public abstract class BaseFetchTask extends MainThreadCallback {
    public BaseFetchTask(deps.FrameSettingsBuilder data) {
        super(data);
    }

    public void prepare() {
        this.clock.check();
    }

    public abstract int getTimeoutSeconds();

    public abstract ApiResult buildResult();

    public abstract void onSuccess(String data);

    public abstract void onFailure(int code, String message);

    @Override
    public final void runInBackground() {
        TaskRunner job = new TaskRunner(this, 2);
        executor.execute(job);
    }

    @Override
    public final Object call() {
        InitStatus ready = InitStatus.SUCCEEDED;
        this.prepare();
        InitWaiter waiter = this.state;
        long timeout = this.getTimeoutSeconds();
        // Waits only while initialization is unsettled. The queue holds one item, so when a signal
        // is already queued the offer simply returns false instead of blocking.
        if (waiter.state == null || waiter.state == InitStatus.WAITING || waiter.state == InitStatus.RUNNING) {
            waiter.signals.offer(waiter.lock);

            try {
                // The await result is ignored and an interrupt just ends the wait; the state check
                // below decides the outcome either way.
                waiter.ready.await(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }

        ApiResult result;
        // Compares by reference, so the state must be one of InitStatus's constants for SUCCEEDED
        // or COMPLETED to match.
        if (this.state.state != InitStatus.COMPLETED &&
                this.state.state != ready) {
            result = new ApiResult(SaveAction.FAIL, -4);
            result.message = "超时返回，请重试";
        } else {
            if (this.state.state == ready) {
                return this.buildResult();
            }

            String msg = this.storage.getValue("FM_init_msg");
            result = new ApiResult(SaveAction.FAIL, -12);
            result.message = IdGenerator.concat("初始化时错误：", msg);
        }
        return result;
    }

    @Override
    public final void onResult(ApiResult data) {
        if (data.status == SaveAction.SUCCESS) {
            this.onSuccess(data.data);
        } else {
            this.onFailure(data.code, data.message);
        }
    }

    /**
     * Returns a ChannelInfo even for null or empty JSON. A field is set only when its key is
     * present, so an absent key keeps the constructor's value.
     */
    public static ChannelInfo parseChannelInfo(String json) throws JSONException {
        ChannelInfo info = new ChannelInfo(1);
        if (!TextUtils.isEmpty(json)) {
            JSONObject jo = new JSONObject(json);
            if (jo.has("channelCode")) {
                info.channelCode = jo.optString("channelCode");
            }

            if (jo.has("bind")) {
                info.bind = jo.optString("bind");
            }
        }

        return info;
    }
}
