/*
 * Packs three unrelated deferred jobs behind one Callable, chosen by kind, so each can be handed
 * to an executor and run later with its two captured values. Kind 0 runs a query against the local
 * store and turns the stored documents into a query result. Kind 1 rebuilds one document from the
 * remote cache and the first mutation entry for its key. Any other kind queues a messaging intent,
 * starts the package's own messaging service and returns an integer status.
 */
package app.codec;

import app.bridge.MessagingServiceRegistry;
import app.bridge.ServiceStarter;
import app.document.Document;
import app.document.DocumentKey;
import app.model.DocumentEntry;
import app.model.DocumentMap;
import app.mutation.MutationEntry;
import app.mutation.MutationPrecondition;
import app.mutation.PatchMutation;
import app.storage.ResultPair;
import app.time.SnapshotVersion;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.concurrent.Callable;

// Runs one of several deferred calls, selected by kind, with two captured values.
public final class MessageServiceCallable implements Callable {

    /**
     * Selects the branch in call: 0 and 1 are the store jobs, and every other value, negative ones
     * included, falls to the messaging branch.
     */
    public final int kind;
    /**
     * Typed only by kind: first is the client or a Context, second the Query, DocumentKey or
     * Intent, and a mismatch fails with ClassCastException inside call.
     */
    public final Object first;
    public final Object second;

    public MessageServiceCallable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0: {
                FirestoreClient firestoreClient = (FirestoreClient) first;
                Query query = (Query) second;
                // The local store returns a pair holding both a document map and an entry for the
                // query, with true passed as the second argument.
                ResultPair resultPair = ((com.google.firebase.firestore.local.n_2) firestoreClient.localStore).b(query, true);
                // The processor starts from the stored map, computes changes from the entry,
                // applies them, and only the result of that view change is returned.
                QueryProcessor queryProcessor = new QueryProcessor(query, (DocumentMap) resultPair.documentMap);
                return (QueryResult) queryProcessor
                        .applyChanges(queryProcessor.computeChanges((DocumentEntry) resultPair.entry, null), null, false).result;
            }
            case 1: {
                FirestoreClient firestoreClient = (FirestoreClient) first;
                DocumentKey documentKey = (DocumentKey) second;
                com.google.firebase.firestore.local.V_2 bufferedDocumentOverlayCache =
                        ((com.google.firebase.firestore.local.n_2) firestoreClient.localStore).f;
                com.google.firebase.firestore.local.b_2 mutationQueue =
                        (com.google.firebase.firestore.local.b_2) bufferedDocumentOverlayCache.d;
                MutationEntry firstMutationBatchAffectingDocumentKey =
                        mutationQueue.o(documentKey);
                Document document;
                // With no mutation, or with a patch that needs existing fields to merge into, the
                // base comes from the remote cache; any other mutation starts from an empty
                // document for the key.
                if (firstMutationBatchAffectingDocumentKey == null
                        || (firstMutationBatchAffectingDocumentKey.mutation instanceof PatchMutation)) {
                    com.google.firebase.firestore.local.E_2 remoteDocumentCache =
                            (com.google.firebase.firestore.local.E_2) bufferedDocumentOverlayCache.b;
                    document = remoteDocumentCache.e(documentKey);
                } else {
                    document = Document.forKey(documentKey);
                }
                // The mutation changes the document in place with an empty precondition and the
                // current wall-clock time as its version, so the returned document already
                // reflects it.
                if (firstMutationBatchAffectingDocumentKey != null) {
                    firstMutationBatchAffectingDocumentKey.mutation.apply(document, MutationPrecondition.EMPTY,
                            new SnapshotVersion(new Date()));
                }
                return document;
            }
            default: {
                android.content.Context context = (android.content.Context) first;
                android.content.Intent intent = (android.content.Intent) second;
                // The incoming intent is queued in the shared registry before the start request
                // below, whatever that request's outcome.
                MessagingServiceRegistry registry =
                        MessagingServiceRegistry.getInstance();
                ((ArrayDeque) registry.pendingIntents).offer(intent);
                android.content.Intent serviceIntent =
                        new android.content.Intent("com.google.firebase.MESSAGING_EVENT");
                // Restricting the intent to the app's own package keeps resolution from matching
                // another app's service.
                serviceIntent.setPackage(context.getPackageName());
                String serviceClassName = null;
                // The lock lets only one thread resolve and cache the class name at a time; once
                // cached, later calls skip the package manager.
                synchronized (registry) {
                    String str = (String) registry.serviceClassName;
                    if (str != null) {
                        serviceClassName = str;
                    } else {
                        android.content.pm.PackageManager packageManager =
                                context.getPackageManager();
                        android.content.pm.ResolveInfo resolveInfo =
                                packageManager.resolveService(serviceIntent, 0);
                        if (resolveInfo != null) {
                            android.content.pm.ServiceInfo serviceInfo =
                                    resolveInfo.serviceInfo;
                            // Only a named service from this same package is accepted; otherwise
                            // nothing is cached and the intent keeps just its action and package.
                            if (serviceInfo != null
                                    && context.getPackageName().equals(serviceInfo.packageName)
                                    && (str = serviceInfo.name) != null) {
                                // A short manifest name is made absolute with the package: package
                                // a.b and name .Svc give a.b.Svc.
                                if (str.startsWith(".")) {
                                    registry.serviceClassName = context.getPackageName() + serviceInfo.name;
                                } else {
                                    registry.serviceClassName = serviceInfo.name;
                                }
                                serviceClassName = (String) registry.serviceClassName;
                            }
                        }
                    }
                }
                if (serviceClassName != null) {
                    serviceIntent.setClassName(context.getPackageName(), serviceClassName);
                }
                // Status starts at 401 and stays there on SecurityException; 402 marks
                // IllegalStateException, 404 a start that returned no component, and -1 a started
                // service.
                int resultCode = 401;
                try {
                    android.content.ComponentName componentName;
                    if (registry.canStartWakeful(context)) {
                        componentName = ServiceStarter.startWakefulService(context, serviceIntent);
                    } else {
                        componentName = context.startService(serviceIntent);
                    }
                    resultCode = componentName == null ? 404 : -1;
                } catch (SecurityException e) {
                    // resultCode remains 401
                } catch (IllegalStateException e) {
                    resultCode = 402;
                }
                return resultCode;
            }
        }
    }
}
