/*
 * Gathers one identifier or device signal per task and posts it to a shared queue as a Pair whose
 * second element holds the value, which may be null. The type fixed at construction picks the
 * source: a stored record, the install referrer, the APK signing block, an environment score, the
 * advertising ID, or a vendor OAID. Optional libraries are reached by reflection, so when one is
 * absent the failure is caught locally as an exception rather than breaking class loading.
 * Branches finish by offering their pair and returning, and the consumer reads the results from
 * the queue.
 */
package app.identity;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import ads.AdvertisingInfo;
import records.StoredId;
import util.ApkBlockReader;
import util.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.FileChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class IdentifierTask implements Runnable {
    // 0: stored identifier
    // 1: Install Referrer
    // 2: APK signing block
    // 3: device environment check
    // 4: GAID (Google Advertising ID)
    // default: OAID
    public final int taskType;

    public final SdkHost owner;
    public final LinkedBlockingQueue resultQueue;

    public IdentifierTask(SdkHost host, LinkedBlockingQueue queue, int type) {
        this.taskType = type;
        this.owner = host;
        this.resultQueue = queue;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                SdkHost host = this.owner;
                // Precedence runs top to bottom. An active cache with no record posts the string
                // "false". Flag 2 posts the alternate value even when flag 1 is set. Flag 1 alone
                // posts the main value. Anything else posts null.
                StoredId record = host.loadRecord(host.idCache.currentKey(true));
                Pair pair;
                if (host.idCache.active && record == null) {
                    pair = Pair.create("", String.valueOf(false));
                } else if (record != null && record.hasFlag(2)) {
                    pair = Pair.create("", record.altValue);
                } else if (record == null || !record.hasFlag(1)) {
                    pair = Pair.create("", null);
                } else {
                    pair = Pair.create("", record.value);
                }
                resultQueue.offer(pair);
                // Cleared only after the offer, so pending turns false once the pair is already in
                // the queue.
                host.idCache.pending = false;
                return;
            }
            case 1: {
                Object[] listenerArgs = new Object[1];
                Object[] contextArgs = new Object[1];
                SdkHost host = this.owner;
                Context ctx = host.context;
                contextArgs[0] = ctx;

                // [1] Build the referrer client and connect it through a proxy listener
                try {
                    // Loaded by name, so an app without the referrer library falls into the catch
                    // below.
                    Class<?> clientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient");
                    Object builder = clientClass.getDeclaredMethod("newBuilder", Context.class).invoke(null, contextArgs);
                    ReferrerHelper.client = Class.forName("com.android.installreferrer.api.InstallReferrerClient$Builder")
                            .getDeclaredMethod("build", (Class<?>[]) null).invoke(builder, (Object[]) null);
                    Class<?> listenerClass = Class.forName("com.android.installreferrer.api.InstallReferrerStateListener");
                    ReferrerProxyHandler handler = new ReferrerProxyHandler(0);
                    listenerArgs[0] = Proxy.newProxyInstance(ctx.getClassLoader(), new Class[]{listenerClass}, handler);
                    // The outcome is delivered through the proxy listener, not through this call's
                    // return value.
                    clientClass.getDeclaredMethod("startConnection", listenerClass).invoke(ReferrerHelper.client, listenerArgs);
                } catch (Exception e) {
                    // Counts the shared latch down on any failure, so the wait below need not run
                    // its full timeout.
                    ReferrerHelper.latch.countDown();
                }

                // [2] Wait for the listener callback, then post the referrer
                try {
                    // Waits at most three seconds. On a timeout or an interrupt, whatever
                    // ReferrerHelper.referrer holds at that moment is posted, possibly null.
                    ReferrerHelper.latch.await(3L, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                resultQueue.offer(Pair.create("", ReferrerHelper.referrer));
                return;
            }
            case 2: {
                // [1] Read the signing block of the installed APK
                String apkPath = owner.host.context.getApplicationInfo().sourceDir;
                // Starts as an empty string, so an APK with no signing block posts "" while any
                // exception posts null, and consumers can tell the two cases apart.
                Object digest = "";
                FileChannel channel = null;
                try {
                    channel = new RandomAccessFile(apkPath, "").getChannel();
                    ApkBlock block = ApkBlockReader.read(channel);

                    // [2] Base64 of the block's bytes; empty when there is none
                    if (block != null) {
                        byte[] raw = block.getBytes();
                        if (raw != null) {
                            // URL-safe Base64 without line breaks, turned into text with the
                            // charset from TextEncoding.
                            digest = new String(Base64.encode(raw, Base64.NO_WRAP | Base64.URL_SAFE), TextEncoding.CHARSET);
                        }
                    }
                } catch (Exception e) {
                    digest = null;
                } finally {
                    // Closes the channel in finally on both paths. A close failure is ignored
                    // because the digest is already decided.
                    if (channel != null) {
                        try {
                            channel.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // [3] Post the result to the task queue
                resultQueue.offer(Pair.create("", digest));
                return;
            }
            case 3: {
                // Creates the shared instance lazily and checks again under the lock, so two tasks
                // starting together do not each construct one.
                if (EnvironmentCheck.instance == null) {
                    synchronized (EnvironmentCheck.lock) {
                        if (EnvironmentCheck.instance == null) {
                            EnvironmentCheck.instance = new EnvironmentCheck(1);
                        }
                    }
                }
                EnvironmentCheck check = EnvironmentCheck.instance;
                Context ctx = this.owner.context;
                ((StringBuilder) check.buffer).setLength(0);

                // [1] Look for known keywords in system properties
                String[] propertyKeys = {"", "", ""};
                // The decoded keywords are written back into the shared instance's own array.
                String[] keywords = (String[]) check.keywords;
                for (int i = 0; i < keywords.length; i++) {
                    keywords[i] = StringDecoder.decode(keywords[i]);
                }

                // Scoring: a property match gives 5, each missing feature 5, the first found file
                // 10, the extra file 3, and the absence of both expected files 7. The highest
                // possible score is 35.
                int score = 0;
                // The labelled break leaves both loops at the first keyword match, so the property
                // check can add 5 at most once.
                propertyLoop:
                for (int i = 0; i < 3; i++) {
                    Object[] args = {StringDecoder.decode(propertyKeys[i])};
                    String value;
                    try {
                        // SystemProperties is a hidden platform class reached by reflection; any
                        // failure counts as an absent value.
                        Object result = Class.forName("android.os.SystemProperties").getMethod("get", String.class)
                                .invoke(null, args);
                        if (result != null) {
                            value = (String) result;
                        } else {
                            value = null;
                        }
                    } catch (Exception e) {
                        value = null;
                    }
                    if (TextUtils.isEmpty(value)) {
                        value = null;
                    }
                    if (value != null) {
                        String lower = value.toLowerCase();
                        for (String keyword : keywords) {
                            if (lower.contains(keyword)) {
                                score = 5;
                                break propertyLoop;
                            }
                        }
                    }
                }

                // [2] Missing system features
                String firstFeature = StringDecoder.decode("");
                // Each missing system feature adds 5 independently, so two missing features add
                // 10.
                if (!ctx.getPackageManager().hasSystemFeature(firstFeature)) {
                    score += 5;
                }
                String secondFeature = StringDecoder.decode("");
                if (!ctx.getPackageManager().hasSystemFeature(secondFeature)) {
                    score += 5;
                }

                // [3] Known files
                String[] filePaths = {"", "",
                        "", "",
                        "", "",
                        "", "",
                        "", "",
                        "", "",
                        "", "",
                        "", "",
                        ""};
                // Stops at the first existing path, so any number of found files among the 17 adds
                // 10 only once.
                for (int i = 0; i < 17; i++) {
                    String path = StringDecoder.decode(filePaths[i]);
                    if (new File(path).exists()) {
                        score += 10;
                        break;
                    }
                }

                String extraPath = StringDecoder.decode((new String[]{})[0]);
                if (new File(extraPath).exists()) {
                    score += 3;
                }

                // [4] Score rises when none of these files exists
                String[] expectedPaths = {"", ""};
                boolean found = false;
                for (int i = 0; i < 2; i++) {
                    if (new File(StringDecoder.decode(expectedPaths[i])).exists()) {
                        found = true;
                        break;
                    }
                }
                // Adds 7 only when neither expected path exists; finding either one adds nothing.
                if (!found) {
                    score += 7;
                }

                // [5] Suspicious if cumulative score >= 10
                boolean suspicious = score >= 10;
                // For example, a property match (5) plus one missing feature (5) reaches 10 and
                // posts "true", while one missing feature (5) plus the extra file (3) gives 8 and
                // posts "false".
                resultQueue.offer(Pair.create("", String.valueOf(suspicious)));
                return;
            }
            case 4: {
                Context ctx = this.owner.context;
                AdvertisingInfo gaidInfo = null;

                // [1] Bind to the Google Play services advertising ID service off the main thread
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        // The result of the Play Store lookup and any failure are ignored; the
                        // bind is attempted either way.
                        ctx.getPackageManager().getPackageInfo("com.android.vending", 0);
                    } catch (Exception ignored) {
                    }
                    AdIdConnection connection = new AdIdConnection();
                    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                    intent.setPackage("com.google.android.gms");
                    // If bindService returns false, the query is skipped and gaidInfo stays null.
                    if (ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                        try {
                            IBinder binder = connection.getBinder();
                            AdIdInterface adId = new AdIdInterface();
                            adId.remote = binder;
                            String id = adId.getId();
                            boolean limited = adId.isLimitAdTrackingEnabled();
                            gaidInfo = new AdvertisingInfo(id, limited);
                        } catch (Exception e) {
                            gaidInfo = null;
                        } finally {
                            // Unbinds in finally, whether the query returned or threw.
                            ctx.unbindService(connection);
                        }
                    }
                }

                // [2] The ID is only reported when ad tracking is not limited
                Object gaid = gaidInfo != null && !gaidInfo.limited ? gaidInfo.id : null;
                resultQueue.offer(Pair.create("", gaid));
                return;
            }
            default: {
                Object[] initArgs = new Object[1];
                SdkHost host = this.owner;
                OidSdkHelper helper = host.oaidHelper;
                Context ctx = host.context;
                initArgs[0] = ctx;

                try {
                    try {
                        // A missing InitEntry class is ignored. Any other failure here leaves the
                        // outer try and skips the rest.
                        Class.forName("com.bun.miitmdid.core.JLibrary")
                                .getDeclaredMethod("InitEntry", Context.class)
                                .invoke(null, initArgs);
                    } catch (ClassNotFoundException ignore) {
                    }

                    // [1] Locate the listener interface in the known package paths
                    Class iface;
                    // Tries three package locations for the listener interface in turn. If none
                    // exists, the last ClassNotFoundException ends the whole attempt.
                    try {
                        iface = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
                    } catch (ClassNotFoundException e) {
                        try {
                            iface = Class.forName("com.bun.supplier.IIdentifierListener");
                        } catch (ClassNotFoundException e2) {
                            iface = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                        }
                    }

                    // [2] Create a dynamic proxy to receive the SDK callback
                    ReferrerProxyHandler handler = new ReferrerProxyHandler(1);
                    Object proxy = Proxy.newProxyInstance(ctx.getClassLoader(), new Class[]{iface}, handler);

                    // [3] Load the main SDK class and InitSdk method
                    Method initSdk = Class.forName("com.bun.miitmdid.core.MdidSdkHelper")
                            .getDeclaredMethod("InitSdk", Context.class, boolean.class, iface);

                    // [4] Call InitSdk up to 2 times
                    String rawOid = null;
                    // Loops while no value has arrived, at most twice. Each pass waits up to 1100
                    // ms on the helper's static result queue.
                    for (int i = 0; TextUtils.isEmpty(rawOid) && i < 2; i++) {
                        String.format("MdidSdkHelper InitSdk return value："
                                + (Integer) initSdk.invoke(null, ctx, Boolean.TRUE, proxy));

                        rawOid = (String) OidSdkHelper.results.poll(1100L, TimeUnit.MILLISECONDS);
                        // The literal "NULL" stops the retries without being stored, so
                        // helper.oaid keeps its earlier value.
                        if ("NULL".equals(rawOid)) {
                            break;
                        }

                        // A poll timeout yields null, and storing it here replaces any value the
                        // helper held before.
                        helper.oaid = rawOid;
                    }
                } catch (Exception e) {
                }

                // [5] Post the OAID held by the helper
                String oaid = host.oaidHelper.oaid;
                // Posts whatever the helper holds. After a failure or a "NULL" reply, that is a
                // value left from an earlier run, or null.
                resultQueue.offer(Pair.create("", oaid));
                return;
            }
        }
    }
}
