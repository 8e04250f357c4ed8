/*
 * DispatchRunnable stores a kind code and up to four untyped values, and run() switches on the
 * kind to cast those values and make a single call. Kind 0 is the one case with real logic inline.
 * It builds a Firestore RunAggregationQuery request from a query and a list of aggregate fields,
 * sends it through the remote datastore's channel as a chain of tasks on several executors, and
 * completes the caller's TaskCompletionSource through TaskResultForwarder. Each other listed kind,
 * and the default, passes the four values to one static method of a camera, Flutter, WebView or
 * Sentry class. Because all fields are final and set only in the constructor, one instance always
 * makes the same call.
 */
package app.codec;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.FirebaseFirestoreException;

import dev.steenbakker.mobile_scanner.BarcodeHandler;

import app.async.ExecutorProvider;
import app.channel.FrameSettingsBuilder;
import app.collections.CompatArrayList;
import app.datastore.QueryContext;
import app.datastore.RemoteDatastore;
import app.dispatch3.ProcessorCallback;
import app.listeners.AggregationCompleteListener;
import app.marshal.ProtoLiteMarshaller;
import app.media.ActivityState;
import app.media.MethodType;
import app.media.MultiRoleHolder;
import app.proto.AggregationProto;
import app.proto.AvgAggregateProto;
import app.proto.CountAggregateProto;
import app.proto.FieldReferenceProto;
import app.proto.FirestoreStubs;
import app.proto.QueryTarget;
import app.proto.RunAggregationRequestProto;
import app.proto.RunAggregationResponseProto;
import app.proto.StructuredAggregationQueryProto;
import app.proto.StructuredQueryProto;
import app.proto.SumAggregateProto;
import app.remote.RemoteStore;
import app.results.FlutterResultHolder;
import app.storage.LocalStore;
import app.tasks.DelegatingContinuation;
import app.web.ResourceHandler;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore;
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin;
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.sentry.ILogger;
import io.sentry.IScopes;
import io.sentry.SentryOptions;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.EnvelopeFileObserverIntegration;
import io.sentry.android.core.ScreenshotEventProcessor;
import io.sentry.android.core.internal.util.FirstDrawDoneListener;
import io.sentry.android.core.internal.util.ScreenshotUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

// Runs one of several deferred calls, selected by kind, with up to four captured values.
public final class DispatchRunnable implements Runnable {

    /**
     * kind selects the branch in run(). Values 0 through 22 each have their own case, and every
     * other value falls to the default branch.
     */
    public final int kind;
    /**
     * target is the first value handed to the chosen call. It is not always an instance of the
     * class whose method runs: in kind 9 it is the pigeon app, in kind 22 a Window, and in the
     * default a View.
     */
    public final Object target;
    /**
     * first, second and third are cast, in order, to the next parameters of the call. In kinds 4,
     * 5 and 7, third is passed uncast, so any object reaches the callee as its last argument.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * The runtime types of target, first, second and third must match what the chosen kind casts
     * them to. A mismatch shows up as a ClassCastException only when run() executes, not here.
     */
    public DispatchRunnable(int kind, Object target, Object first, Object second, Object third) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Every case returns right after its call, so no case falls through into the next one.
     */
    @Override
    public final void run() {
        // Kind 0 is the one branch that builds and sends anything itself. Every other branch is a
        // single delegating call.
        switch (kind) {
            // Builds a RunAggregationQuery request from the query and the aggregate fields, sends
            // it, and completes taskCompletionSource with the converted result or the failure.
            case 0: {
                // The four values are read as the client, the coordinator that owns the lazily
                // built databaseInfo, the list of aggregate fields, and the source that receives
                // the final result.
                FirestoreClient firestoreClient = (FirestoreClient) target;
                QueryCoordinator queryCoordinator = (QueryCoordinator) first;
                // second is cast to CompatArrayList, not ArrayList. Since the result is assigned
                // to an ArrayList variable, CompatArrayList is a subclass, so a plain ArrayList
                // instance would fail this cast.
                ArrayList fields = (CompatArrayList) second;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) third;

                // The network flag is read once, when run executes. A later change to it does not
                // affect a request that has already been built and sent here.
                RemoteStore remoteStore = ((FirestoreComponents) firestoreClient.components).remoteStore;
                Task<Map<String, Object>> resultTask;
                // With the network disabled nothing is sent, and the caller's task fails with
                // UNAVAILABLE.
                if (remoteStore.networkEnabled) {
                    // The datastore is cast to QueryContext. It supplies the local store used to
                    // build the target, the remote datastore that sends the call, and the worker
                    // queue that converts the result.
                    QueryContext queryContext = (QueryContext) remoteStore.datastore;
                    LocalStore localStore = queryContext.store;
                    DatabaseInfo databaseInfo;
                    // databaseInfo is created lazily, at most once per coordinator. The lock keeps
                    // concurrent runs from both building it.
                    synchronized (queryCoordinator) {
                        if (queryCoordinator.databaseInfo == null) {
                            queryCoordinator.databaseInfo = queryCoordinator.createDatabaseInfo(queryCoordinator.spec);
                        }
                        databaseInfo = queryCoordinator.databaseInfo;
                    }
                    // queryTarget provides two things: the structured query copied into the
                    // aggregation query, and the parent path set on the request below.
                    QueryTarget queryTarget = localStore.toQueryTarget(databaseInfo);

                    // map links each generated server-side alias back to the caller's alias. It is
                    // handed to the continuation that reads the response.
                    HashMap map = new HashMap();
                    // Each protobuf builder here follows the same pattern: d() is called before
                    // every setter on the builder's message b, and b() yields the finished
                    // message.
                    com.google.protobuf.G_2 queryBuilder = StructuredAggregationQueryProto.newBuilder();
                    StructuredQueryProto structuredQuery = queryTarget.getStructuredQuery();
                    queryBuilder.d();
                    StructuredAggregationQueryProto.setStructuredQuery((StructuredAggregationQueryProto) queryBuilder.b, structuredQuery);

                    ArrayList aggregations = new ArrayList();
                    // Fields sharing an alias are sent once. Only the first field with a given
                    // alias is kept, and later ones are skipped.
                    HashSet seenAliases = new HashSet();
                    // index advances only for kept fields, so generated aliases stay contiguous.
                    // Aliases "a", "a", "b" give aggregate_1 -> "a" and aggregate_2 -> "b".
                    int index = 1;
                    // The loop walks the fields in list order, so the numbering of the generated
                    // keys follows the caller's order of first appearance of each alias.
                    Iterator it = fields.iterator();
                    while (true) {
                        if (!it.hasNext()) break;
                        com.google.firebase.firestore.d_2 aggregateField = (com.google.firebase.firestore.d_2) it.next();
                        // De-duplication uses only the alias. A count and a sum that share alias
                        // "x" collapse to whichever comes first in the list, and the other is
                        // dropped without an error.
                        String alias = aggregateField.c;
                        if (!seenAliases.contains(alias)) {
                            seenAliases.add(alias);
                            StringBuilder sb = new StringBuilder();
                            sb.append("aggregate_");
                            // next is computed before index is appended, so the key uses the
                            // current number. index takes the value of next only after the
                            // aggregation has been added.
                            int next = index + 1;
                            sb.append(index);
                            String key = sb.toString();
                            // For example, with aliases "total" then "avg", map ends up as
                            // aggregate_1 -> "total" and aggregate_2 -> "avg". The same map object
                            // is later passed to the continuation that converts the result.
                            map.put(key, alias);

                            com.google.protobuf.G_2 aggregationBuilder = AggregationProto.newBuilder();
                            com.google.protobuf.G_2 fieldBuilder = FieldReferenceProto.newBuilder();
                            // The field path is read and wrapped for every kept field, count
                            // included, even though only the sum and average branches attach it.
                            String fieldPath = aggregateField.a();
                            fieldBuilder.d();
                            FieldReferenceProto.setFieldPath((FieldReferenceProto) fieldBuilder.b, fieldPath);
                            FieldReferenceProto fieldReferenceProto = (FieldReferenceProto) fieldBuilder.b();

                            // The concrete field class picks count, sum or average. Sum and
                            // average carry the field path, and count carries none.
                            if (aggregateField instanceof com.google.firebase.firestore.b_2) {
                                // Count uses the default instance of its message, so it carries no
                                // settings of its own.
                                CountAggregateProto countAggregateProto = CountAggregateProto.getDefaultInstance();
                                aggregationBuilder.d();
                                AggregationProto.setCount((AggregationProto) aggregationBuilder.b, countAggregateProto);
                            } else if (aggregateField instanceof com.google.firebase.firestore.c_2) {
                                com.google.protobuf.G_2 sumBuilder = SumAggregateProto.newBuilder();
                                sumBuilder.d();
                                SumAggregateProto.setField((SumAggregateProto) sumBuilder.b, fieldReferenceProto);
                                SumAggregateProto sumAggregateProto = (SumAggregateProto) sumBuilder.b();
                                aggregationBuilder.d();
                                AggregationProto.setSum((AggregationProto) aggregationBuilder.b, sumAggregateProto);
                            } else if (aggregateField instanceof com.google.firebase.firestore.a_2) {
                                com.google.protobuf.G_2 avgBuilder = AvgAggregateProto.newBuilder();
                                avgBuilder.d();
                                AvgAggregateProto.setField((AvgAggregateProto) avgBuilder.b, fieldReferenceProto);
                                AvgAggregateProto avgAggregateProto = (AvgAggregateProto) avgBuilder.b();
                                aggregationBuilder.d();
                                AggregationProto.setAvg((AggregationProto) aggregationBuilder.b, avgAggregateProto);
                            } else {
                                // Any other field class throws out of run() before a request is
                                // sent.
                                throw new RuntimeException("Unsupported aggregation");
                            }
                            aggregationBuilder.d();
                            // The server sees only the generated key, never the caller's alias.
                            AggregationProto.setAlias((AggregationProto) aggregationBuilder.b, key);
                            aggregations.add((AggregationProto) aggregationBuilder.b());
                            index = next;
                        }
                    }
                    // An empty field list still produces a request, with no aggregations in it.
                    queryBuilder.d();
                    // All kept aggregations are attached in one call after the loop, so the
                    // aggregation query is finished only once the list is complete.
                    StructuredAggregationQueryProto.addAllAggregations((StructuredAggregationQueryProto) queryBuilder.b, aggregations);
                    StructuredAggregationQueryProto structuredAggregationQueryProto = (StructuredAggregationQueryProto) queryBuilder.b();

                    // The request combines the target's parent path with the aggregation query
                    // built above. Both must be set before b() is called at the send step.
                    com.google.protobuf.G_2 requestBuilder = RunAggregationRequestProto.newBuilder();
                    String parent = queryTarget.getParent();
                    requestBuilder.d();
                    RunAggregationRequestProto.setParent((RunAggregationRequestProto) requestBuilder.b, parent);
                    requestBuilder.d();
                    RunAggregationRequestProto.setStructuredAggregationQuery((RunAggregationRequestProto) requestBuilder.b, structuredAggregationQueryProto);

                    RemoteDatastore remoteDatastore = queryContext.remoteDatastore;
                    // The method descriptor is built once and cached in a static field. The second
                    // check under the class lock keeps two threads from both building it.
                    MultiRoleHolder method = FirestoreStubs.runAggregationQueryMethod;
                    // Reading the static field once without the lock lets later runs skip
                    // synchronization after the descriptor exists. The lock is taken only on the
                    // first build.
                    if (method == null) {
                        synchronized (FirestoreStubs.class) {
                            method = FirestoreStubs.runAggregationQueryMethod;
                            if (method == null) {
                                ActivityState methodBuilder = MultiRoleHolder.newEmptyHolder();
                                // Server streaming: the reply arrives as a stream of response
                                // messages rather than a single one.
                                methodBuilder.methodType = MethodType.SERVER_STREAMING;
                                methodBuilder.fullMethodName = MultiRoleHolder.joinMethodName("google.firestore.v1.Firestore", "RunAggregationQuery");
                                methodBuilder.enabled = true;
                                RunAggregationRequestProto requestDefaultInstance = RunAggregationRequestProto.getDefaultInstance();
                                // Both marshallers are built from the default instances of the
                                // request and response messages, which fixes the message types the
                                // call encodes and decodes.
                                methodBuilder.requestMarshaller = new ProtoLiteMarshaller(requestDefaultInstance);
                                RunAggregationResponseProto responseDefaultInstance = RunAggregationResponseProto.getDefaultInstance();
                                methodBuilder.responseMarshaller = new ProtoLiteMarshaller(responseDefaultInstance);
                                method = methodBuilder.build();
                                FirestoreStubs.runAggregationQueryMethod = method;
                            }
                        }
                    }
                    // The request is finished only after the descriptor is ready, although
                    // building the request does not depend on the descriptor.
                    RunAggregationRequestProto runAggregationRequestProto = (RunAggregationRequestProto) requestBuilder.b();
                    // responseSource is the hand-off between the sending chain and the conversion
                    // step. It is separate from the caller's taskCompletionSource, which only the
                    // forwarders at the end complete.
                    TaskCompletionSource responseSource = new TaskCompletionSource();
                    FrameSettingsBuilder channel = remoteDatastore.channel;
                    // The call waits for the channel task and runs on the channel queue's
                    // executor. The listener is given responseSource and the request, and
                    // runs on the callback queue.
                    Task channelTask = ((Task) channel.task).continueWithTask(((ExecutorProvider) channel.queue).executor,
                        new DelegatingContinuation(4, channel, method));
                    channelTask.addOnCompleteListener(remoteDatastore.callbackQueue.executor, new AggregationCompleteListener(remoteDatastore, responseSource, runAggregationRequestProto, 5));
                    // The conversion is chained to responseSource's task, not to channelTask, so
                    // it starts only when the complete listener settles responseSource.
                    Task responseTask = responseSource.getTask();
                    // Converting the response runs on the worker queue and receives map to restore
                    // the caller's aliases.
                    resultTask = responseTask.continueWith(queryContext.workerQueue.executor, new DelegatingContinuation(3, queryContext, map));
                } else {
                    // Tasks.forException returns a task that has already failed, so the forwarders
                    // attached below fire without any network work or queue hops.
                    resultTask = Tasks.forException(new FirebaseFirestoreException("Failed to get result from server.",
                            FirebaseFirestoreException.Code.UNAVAILABLE));
                }
                // Success and failure are exclusive, so the two forwarders never both complete the
                // same source.
                resultTask.addOnSuccessListener(new TaskResultForwarder(taskCompletionSource))
                        .addOnFailureListener(new TaskResultForwarder(taskCompletionSource));
                return;
            }
            // Kinds 1 through 3 pass camera values straight through. Kind 1 passes the capture's
            // output options, an executor and a saved-image callback. Kinds 2 and 3 pass a dynamic
            // range, a map and a processor callback, to the single and dual surface processors.
            case 1: {
                ImageCapture.e((ImageCapture) target,
                        (ImageCapture.OutputFileOptions) first,
                        (Executor) second,
                        (ImageCapture.OnImageSavedCallback) third);
                return;
            }
            case 2: {
                DefaultSurfaceProcessor.d((DefaultSurfaceProcessor) target,
                        (DynamicRange) first, (Map) second, (ProcessorCallback) third);
                return;
            }
            case 3: {
                DualSurfaceProcessor.h((DualSurfaceProcessor) target,
                        (DynamicRange) first, (Map) second, (ProcessorCallback) third);
                return;
            }
            // Kinds 4 and 5 both report an error with a code, a message and details. Kind 4 calls
            // the MethodChannel.Result directly. Kind 5 reaches it through the holder's result
            // field.
            case 4: {
                ((MethodChannel.Result) target).error((String) first, (String) second, third);
                return;
            }
            case 5: {
                FlutterResultHolder holder = (FlutterResultHolder) target;
                holder.result.error((String) first, (String) second, third);
                return;
            }
            case 6: {
                com.geetest.captcha.e_2.a((com.geetest.captcha.e_2) target,
                        (Context) first, (com.geetest.captcha.d_2) second, (com.geetest.captcha.d0_2) third);
                return;
            }
            case 7: {
                // Kind 7 passes two Strings and an uncast third value to the barcode handler's
                // static method. Any object, including null, is accepted here without a cast
                // check.
                BarcodeHandler.a((BarcodeHandler) target, (String) first, (String) second, third);
                return;
            }
            case 8: {
                // Kind 8 hands the core plugin a TaskCompletionSource, so whether and when it
                // completes is up to the called method rather than this runnable.
                FlutterFirebaseCorePlugin.k((FlutterFirebaseCorePlugin) target,
                        (GeneratedAndroidFirebaseCore.CoreFirebaseOptions) first, (String) second,
                        (TaskCompletionSource) third);
                return;
            }
            case 9: {
                // Kinds 9 through 11 call static Firestore plugin methods. In kind 9 the pigeon
                // app comes first, then a list and a map, with the Result last.
                FlutterFirebaseFirestorePlugin.y((GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp) target,
                        (List) first, (Map) second, (GeneratedAndroidFirebaseFirestore.Result) third);
                return;
            }
            case 10: {
                // In kind 10 the Result comes second and the get options third. This order differs
                // from kinds 9 and 11, so the values must be captured in this order.
                FlutterFirebaseFirestorePlugin.N(
                        (GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp) target,
                        (String) first, (GeneratedAndroidFirebaseFirestore.Result) second,
                        (GeneratedAndroidFirebaseFirestore.InternalGetOptions) third);
                return;
            }
            case 11: {
                // Kind 11 passes the aggregate source and a list ahead of the Result, with the
                // target cast to a Firestore class.
                FlutterFirebaseFirestorePlugin.J(
                        (com.google.firebase.firestore.e_2) target,
                        (GeneratedAndroidFirebaseFirestore.AggregateSource) first, (List) second,
                        (GeneratedAndroidFirebaseFirestore.Result) third);
                return;
            }
            case 12: {
                // Kinds 12 to 15 target the compat client implementation, and kinds 16 to 19 the
                // plain one. The pairs 12 and 16, 13 and 17, and 15 and 19 each pass the same
                // argument types in the same order.
                WebViewClientProxyApi.WebViewClientCompatImpl.m(
                        (WebViewClientProxyApi.WebViewClientCompatImpl) target,
                        (WebView) first, (Message) second, (Message) third);
                return;
            }
            case 13: {
                WebViewClientProxyApi.WebViewClientCompatImpl.d(
                        (WebViewClientProxyApi.WebViewClientCompatImpl) target,
                        (WebView) first, (SslErrorHandler) second, (SslError) third);
                return;
            }
            case 14: {
                // Kind 14 passes a ResourceHandler as third, where kind 18 passes a
                // WebResourceError, so those two kinds are not interchangeable.
                WebViewClientProxyApi.WebViewClientCompatImpl.n(
                        (WebViewClientProxyApi.WebViewClientCompatImpl) target,
                        (WebView) first, (WebResourceRequest) second, (ResourceHandler) third);
                return;
            }
            case 15: {
                // Kind 15 passes the request and its WebResourceResponse, matching kind 19 on the
                // plain implementation.
                WebViewClientProxyApi.WebViewClientCompatImpl.t(
                        (WebViewClientProxyApi.WebViewClientCompatImpl) target,
                        (WebView) first, (WebResourceRequest) second, (WebResourceResponse) third);
                return;
            }
            case 16: {
                WebViewClientProxyApi.WebViewClientImpl.A(
                        (WebViewClientProxyApi.WebViewClientImpl) target,
                        (WebView) first, (Message) second, (Message) third);
                return;
            }
            case 17: {
                // Kinds 13 and 17 pass the SslErrorHandler before the SslError, the reverse of
                // their order in WebViewClient's own callback.
                WebViewClientProxyApi.WebViewClientImpl.f(
                        (WebViewClientProxyApi.WebViewClientImpl) target,
                        (WebView) first, (SslErrorHandler) second, (SslError) third);
                return;
            }
            case 18: {
                WebViewClientProxyApi.WebViewClientImpl.i(
                        (WebViewClientProxyApi.WebViewClientImpl) target,
                        (WebView) first, (WebResourceRequest) second, (WebResourceError) third);
                return;
            }
            case 19: {
                WebViewClientProxyApi.WebViewClientImpl.j(
                        (WebViewClientProxyApi.WebViewClientImpl) target,
                        (WebView) first, (WebResourceRequest) second, (WebResourceResponse) third);
                return;
            }
            case 20: {
                // Kind 20 passes the scopes, the options and a String to the envelope file
                // observer integration.
                EnvelopeFileObserverIntegration.a(
                        (EnvelopeFileObserverIntegration) target,
                        (IScopes) first, (SentryOptions) second, (String) third);
                return;
            }
            case 21: {
                // The AtomicReference and CountDownLatch are not created here but passed in. They
                // are therefore shared with whoever built this runnable.
                ScreenshotEventProcessor.b(
                        (ScreenshotEventProcessor) target,
                        (AtomicReference) first, (Activity) second, (CountDownLatch) third);
                return;
            }
            case 22: {
                // Kind 22 passes the Window first, then its current callback, a Runnable and a
                // BuildInfoProvider, all to the first-draw listener's static method.
                FirstDrawDoneListener.b((Window) target,
                        (Window.Callback) first, (Runnable) second,
                        (BuildInfoProvider) third);
                return;
            }
            // Reached for kind 23 and for every kind not listed above.
            default: {
                // Because the default catches every unlisted kind, a wrong kind value does not
                // fail by itself. It casts target to View and throws ClassCastException only if
                // target is not a View.
                ScreenshotUtils.a((View) target,
                        (Canvas) first, (ILogger) second,
                        (CountDownLatch) third);
                return;
            }
        }
    }
}
