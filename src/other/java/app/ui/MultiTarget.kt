/*
 * Implements many callback interfaces over one host object, and each method casts host to the type
 * it needs: a bottom-sheet behavior for insets, a cipher engine, FirebaseAuth, a NestedScrollView,
 * a preference store or a Context. So the constructor used decides which methods can run, and the
 * rest throw ClassCastException. Beyond host the class keeps no state, and among the methods only
 * flingBy calls another, stopScroll.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.widget.NestedScrollView
import app.codec.DefaultMediaCodecAdapterFactory
import app.config.RequestConfig
import app.menu.BottomSheetBehavior
import checks.Preconditions
import com.google.android.gms.internal.firebase_auth_api.A0_2
import com.google.android.gms.internal.firebase_auth_api.F0_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.W_2
import crypto.CipherEngine
import crypto.CipherProviderHolder
import events.ListenerHolder
import graphics.Insets
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.Security
import java.util.ArrayList
import java.util.Objects
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import media.MimeTypes
import media.ResultHolder
import media.TrackFormat
import mediacodec.CodecThreadSupplier
import mediacodec.MediaCodecAdapter
import mediacodec.MediaCodecAdapterFactory
import mediarequest.MediaSampleRequest
import mediautil.MediaLog
import mediautil.MediaUtil
import mfa.MfaEnrollmentResult
import org.json.JSONObject
import services.ServiceHandle
import settings.PreferenceStore
import stores.IndexedStore
import tasks.TaskListener
import viewcompat.FlingTarget
import viewcompat.InsetsBuilder
import viewcompat.InsetsBuilder30
import viewcompat.InsetsBuilder31
import viewcompat.InsetsBuilder34
import viewcompat.InsetsBuilder35
import viewcompat.InsetsBuilder36
import viewcompat.InsetsListener
import viewcompat.ViewCompat
import viewcompat.WindowInsetsCompat
import views.RemoteViewRegistry
import widget.ScrollCallback
import widget.ScrollListener
import widget.ViewGroupUtils

class MultiTarget : InsetsListener, ScrollListener, FlingTarget, MediaCodecAdapterFactory, CipherProviderHolder,
    ScrollCallback, ListenerHolder, TaskListener, Continuation<Any?, Any?> {
    /**
     * Set once per constructor and never reassigned; every override reads it through a cast.
     */
    private val host: Any?

    constructor(host: Any?) {
        this.host = host
    }

    constructor(service: ServiceHandle) {
        Preconditions.checkNotNull(service)
        host = service
    }

    constructor(kind: Int) {
        // kind picks a fresh host: 2 a SparseArray, 16 an IndexedStore(9), 20 an AtomicInteger(0);
        // any other value a plain Any, which fails every cast in this class.
        host = when (kind) {
            2 -> SparseArray<Any>()
            16 -> IndexedStore(9)
            20 -> AtomicInteger(0)
            else -> Any()
        }
    }

    constructor(json: JSONObject, first: ArrayList<*>, second: ArrayList<*>) {
        host = json
    }

    /**
     * Turns the insets into the mode view's margins, keeps a status guard view sized to the top
     * margin, and zeroes the top inset when the guard takes that space.
     */
    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        var result = insets
        val oldTop = insets.top()
        val behavior = host as BottomSheetBehavior
        val context = behavior.context
        var newTop = insets.top()

        val sheet = behavior.modeView
        val showGuard: Boolean

        // Without margin layout params there is nothing to adjust, so the guard is hidden and the
        // insets go on with their top unchanged.
        if (sheet != null && sheet.layoutParams is ViewGroup.MarginLayoutParams) {
            val lp = behavior.modeView.layoutParams as ViewGroup.MarginLayoutParams
            var marginsChanged = true

            if (behavior.modeView.isShown) {
                if (behavior.tempRect1 == null) {
                    behavior.tempRect1 = Rect()
                    behavior.tempRect2 = Rect()
                }
                val rect = behavior.tempRect1
                val backup = behavior.tempRect2

                rect.set(insets.left(), insets.top(), insets.right(), insets.bottom())
                // The insets are copied into rect and passed with backup to
                // ViewGroupUtils.fitSystemWindows for the container; rect's top, left and right
                // afterward become the margins.
                ViewGroupUtils.fitSystemWindows(behavior.container, rect, backup)

                val top = rect.top
                val left = rect.left
                val right = rect.right

                val raw = ViewCompat.rootInsets(behavior.container)
                // When the container has no root insets, the guard gets zero side margins.
                val rootLeft = if (raw == null) 0 else raw.left()
                val rootRight = if (raw == null) 0 else raw.right()

                // Equal margins leave marginsChanged false, so layoutParams is not reassigned at
                // the end, which would request another layout.
                if (lp.topMargin == top && lp.leftMargin == left && lp.rightMargin == right) {
                    marginsChanged = false
                } else {
                    lp.topMargin = top
                    lp.leftMargin = left
                    lp.rightMargin = right
                }

                // Created once, the first time a positive top margin appears: GONE at first, full
                // width at the top, as tall as the top margin, appended last in the container.
                if (top > 0 && behavior.statusGuard == null) {
                    val dimmer = View(context)
                    dimmer.visibility = View.GONE
                    behavior.statusGuard = dimmer

                    val dimLp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp.topMargin, Gravity.TOP or Gravity.LEFT)
                    dimLp.leftMargin = rootLeft
                    dimLp.rightMargin = rootRight
                    behavior.container.addView(dimmer, -1, dimLp)
                } else {
                    // An existing guard follows the current top margin and root side insets; its
                    // params are reassigned only if one of them differs.
                    val existingGuard = behavior.statusGuard
                    if (existingGuard != null) {
                        val existing = existingGuard.layoutParams as ViewGroup.MarginLayoutParams
                        if (existing.height != lp.topMargin ||
                            existing.leftMargin != rootLeft ||
                            existing.rightMargin != rootRight
                        ) {
                            existing.height = lp.topMargin
                            existing.leftMargin = rootLeft
                            existing.rightMargin = rootRight
                            behavior.statusGuard.layoutParams = existing
                        }
                    }
                }

                val guard = behavior.statusGuard
                showGuard = guard != null
                // The background is picked only while the guard is not yet visible, from one of
                // two colour resources depending on whether the light status bar flag is set.
                if (guard != null && guard.visibility != View.VISIBLE) {
                    guard.setBackgroundColor(
                        if ((guard.windowSystemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0)
                            context.getColor(2131099654)
                        else
                            context.getColor(2131099653)
                    )
                }

                // The guard view consumes the top inset unless the mode view overlays it.
                if (!behavior.overlayMode && showGuard) {
                    newTop = 0
                }
            } else if (lp.topMargin != 0) {
                lp.topMargin = 0
                showGuard = false
            } else {
                showGuard = false
                marginsChanged = false
            }

            if (marginsChanged) {
                behavior.modeView.layoutParams = lp
            }
        } else {
            showGuard = false
        }

        // The guard shows only if the mode view is shown, has margin params and a guard exists;
        // every other path hides it.
        behavior.statusGuard?.visibility = if (showGuard) View.VISIBLE else View.GONE

        // Insets are rebuilt only when the guard consumed the top, e.g. top 63 becomes 0 while
        // left, right and bottom keep their values.
        if (oldTop != newTop) {
            val left = insets.left()
            val right = insets.right()
            val bottom = insets.bottom()
            val sdk = Build.VERSION.SDK_INT
            // The builder class is chosen by SDK level, newest first, so each device gets the
            // highest one its level allows.
            val builder: InsetsBuilder = when {
                sdk >= Build.VERSION_CODES.BAKLAVA -> InsetsBuilder36(insets)
                sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> InsetsBuilder35(insets)
                sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> InsetsBuilder34(insets)
                sdk >= Build.VERSION_CODES.S -> InsetsBuilder31(insets)
                sdk >= Build.VERSION_CODES.R -> InsetsBuilder30(insets)
                else -> InsetsBuilder(insets)
            }
            builder.setInsets(Insets.of(left, newTop, right, bottom))
            result = builder.build()
        }

        // The view's own handler still runs; if it returns insets not equal to the platform ones,
        // those are wrapped and returned instead of result.
        val platform = result.toWindowInsets()
        if (platform != null) {
            val applied = v.onApplyWindowInsets(platform)
            if (applied != platform) {
                return WindowInsetsCompat.toCompat(v, applied)
            }
        }
        return result
    }


    /**
     * Tries these providers in order, skipping uninstalled ones, and returns the first object
     * host's CipherEngine creates; the first failure becomes the final exception's cause, which is
     * null when none is installed.
     */
    @Throws(GeneralSecurityException::class)
    override fun getInstance(algorithm: String?): Any {
        val securityProviders = arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt")

        val providers = securityProviders
            .mapNotNull { Security.getProvider(it) }

        var foundException: Exception? = null

        for (provider in providers) {
            try {
                return (host as CipherEngine).create(algorithm, provider)
            } catch (e: Exception) {
                if (foundException == null) {
                    foundException = e
                }
            }
        }

        throw GeneralSecurityException(
            "No good Provider found.",
            foundException
        )
    }

    /**
     * A failed task's exception is passed on as a failed task, and checkNotNull trips if it has
     * none. On success the response must be F0_2, else IllegalArgumentException; three fields must
     * be non-empty before all go into an MfaEnrollmentResult bound to host as FirebaseAuth.
     */
    override fun then(task: Task<Any?>): Any? {
        return if (!task.isSuccessful) {
            val targetException = task.exception
            Preconditions.checkNotNull(targetException)
            Tasks.forException<Any>(targetException!!)
        } else {
            val response = task.result as A0_2
            if (response !is F0_2) {
                throw IllegalArgumentException(
                    "Response should be an instance of StartTotpMfaEnrollmentResponse but was " + response.javaClass.name + "."
                )
            }
            val sessionInfo = response.b
            Preconditions.checkNotEmpty(sessionInfo)
            val secretKey = response.d
            Preconditions.checkNotEmpty(secretKey)
            val hashAlgorithm = response.c
            val codeIntervalSeconds = response.e
            val codeLength = response.f
            val serviceName = response.a
            Preconditions.checkNotEmpty(serviceName)
            Tasks.forResult(
                MfaEnrollmentResult(
                    sessionInfo,
                    secretKey,
                    hashAlgorithm,
                    codeIntervalSeconds,
                    codeLength,
                    serviceName,
                    (host as FirebaseAuth)
                )
            )
        }
    }

    /**
     * Zero velocity reports no fling and leaves any running scroll alone; otherwise the current
     * scroll is stopped first and the velocity, truncated toward zero (1523.7 becomes 1523), is
     * passed to the host.
     */
    override fun flingBy(velocity: Float): Boolean {
        if (velocity == 0.0f) {
            return false
        }

        stopScroll()
        (host as NestedScrollView).e(velocity.toInt())
        return true
    }

    /**
     * Throws NullPointerException if resultContext has no content; otherwise the result is always
     * CallSession.EMPTY.
     */
    fun getResult(resultContext: ResultHolder): CallSession {
        Objects.requireNonNull(resultContext.content)
        return CallSession.EMPTY
    }

    override fun getScrollFactor(): Float {
        return -(host as NestedScrollView).getVerticalScrollFactorCompat()
    }

    /**
     * Each photo/video and front/back pair has its own key; an unset key yields index 0.
     */
    fun getResolutionIndex(isPhoto: Boolean, isFront: Boolean): Int {
        val prefs = (host as PreferenceStore).preferences as SharedPreferences
        return when {
            isPhoto && isFront -> prefs.getInt("front_photo_resolution_index_3", 0)
            isPhoto && !isFront -> prefs.getInt("back_photo_resolution_index_3", 0)
            !isPhoto && isFront -> prefs.getInt("front_video_resolution_index_3", 0)
            else -> prefs.getInt("back_video_resolution_index_3", 0)
        }
    }

    @Throws(IOException::class)
    override fun createMediaCodecAdapter(mediaSampleRequest: MediaSampleRequest): MediaCodecAdapter {
        // Below API 31 the asynchronous adapter is only used on Amazon TV screens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // A null host counts as lacking the TV feature and takes the delegated path; a
            // non-null host that is not a Context throws ClassCastException here.
            val context = host as Context?
            if (context == null || !context.packageManager.hasSystemFeature("com.amazon.hardware.tv_screen")) {
                return W_2(17).h(mediaSampleRequest)
            }
        }

        // From API 31 on, or on a TV screen below it, the track type from the format's MIME type
        // feeds both thread suppliers of a new asynchronous factory.
        val trackType = MimeTypes.trackTypeOf((mediaSampleRequest.format as TrackFormat).mimeType)
        MediaLog.debug(
            "Creating an asynchronous MediaCodec adapter for track type " +
                    MediaUtil.trackTypeName(trackType)
        )

        val factory = DefaultMediaCodecAdapterFactory(
            CodecThreadSupplier(trackType, 0),
            CodecThreadSupplier(trackType, 1)
        )
        factory.asynchronous = true

        return factory.createMediaCodecAdapter(mediaSampleRequest)
    }

    override fun stopScroll() {
        (host as NestedScrollView).d.abortAnimation()
    }

    companion object {
        @JvmStatic
        fun create(config: RequestConfig): RequestSetup {
            RemoteViewRegistry(12)
            throw NullPointerException()
        }
    }
}
