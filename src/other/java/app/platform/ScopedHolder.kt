/*
 * A single holder with three untyped slots, first, second and third, serves several unrelated
 * jobs. Each constructor fills the slots for one job, and each method casts them to the types it
 * expects, so calling a method on an instance built for another job fails with a cast error. The
 * jobs are: replying over a channel, building AES-CMAC and HMAC keys and parameters, reading
 * styled attributes, choosing a media extractor, releasing EGL objects, scheduling upload jobs,
 * sending an auth action-code request, and building a location notification. As a Factory, get()
 * resolves providers into a new kind-11 holder laid out for schedule().
 */
package app.platform

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.opengl.EGL14
import android.os.PersistableBundle
import android.os.RemoteException
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Base64
import android.util.TypedValue

import androidx.core.app.N_2
import androidx.core.app.b_2
import androidx.core.app.m_2

import appcore.ServiceRegistry
import appres.DrawableCache
import appres.FontCallback
import authimpl.AuthUserImpl
import authmodel.ActionCodeOptions
import authmodel.AuthUser
import authmodel.TokenResult
import builders.ActionCodeOptionsBuilder
import bytes.Bytes
import channel.ReplyHolder
import codec.PriorityMapping
import collect.ImmutableLists
import collect.Iterables
import collect.ListBuilder
import config.Constants
import egl.EglContext
import egl.EglDefaults
import egl.EglDisplay
import extractor.DefaultExtractorInput
import extractor.Extractor
import extractor.ExtractorsFactory
import factories.InstanceFactory
import fonts.TypefaceLoader
import funcs.SelectorFunction
import geo.ServiceProxy
import gmsutil.Preconditions
import holders.RefHolder
import inject.Factory
import lists.ListHelper
import mac.AesCmacKey
import mac.AesCmacParameters
import mac.HmacKey
import mac.HmacParameters
import mac.Variant
import media.ExtractorOutput
import media.ParserException
import mediautil.Assertions
import notify.NotificationOptions
import parcels.ParcelHelper
import persistence.EventStore
import persistence.SqliteEventStore
import provide.Provider
import remote.RemoteFailure
import results.ResultHelper
import scheduling.ConfigValue
import scheduling.Flag
import scheduling.SchedulerConfig
import support.ContextResources
import support.MessageErrors
import support.TransportLog
import text.Joiner
import timing.CancellableTimer
import transport.TransportContext
import upstream.DataReader

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.Adler32

import kotlin.jvm.internal.Ref

class ScopedHolder : Factory<Any>, Continuation<Any?, Any?> {
    /**
     * Only the Context constructor (kind 8) and finalize (kind 14) look at kind. Every other
     * method relies on which slots were filled.
     */
    @JvmField
    val kind: Int

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(first: Any?, kind: Int) {
        this.kind = kind
        this.first = first
    }

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * This instance has kind 0. The client is checked before it is stored in first, and
     * registerListener sends through the proxy kept in second.
     */
    constructor(client: RemoteClient, proxy: ServiceProxy) {
        this.kind = 0
        this.second = proxy
        Preconditions.checkNotNull(client)
        this.first = client
    }

    /**
     * This instance has kind 13. then() reads the recipient from first, the optional settings from
     * second and the user from third.
     */
    constructor(user: AuthUser, recipient: String, settings: ActionCodeOptions?) {
        this.kind = 13
        this.first = recipient
        this.second = settings
        this.third = user
    }

    /**
     * This instance has kind 9. The TypedArray in second is read by the attribute getters, and
     * recycle() must free it once reading is done.
     */
    constructor(context: Context, attributes: TypedArray) {
        this.kind = 9
        this.first = context
        this.second = attributes
    }

    /**
     * Only kind 8 fills the slots; any other kind leaves all three null.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            8 -> {
                first = context
                second = NotificationOptions(
                    "Location background service", "Location background service running",
                    "navigation_empty_icon", null, false, null, null
                )
                val builder = m_2(context, "flutter_location_channel_01")
                builder.k = 1
                third = builder
                // third must hold the builder before this call, because updateNotification casts
                // it. Passing false sets up the notification without posting it.
                updateNotification(second as NotificationOptions, false)
            }
        }
    }

    fun onComplete(result: Any?) {
        // The timer in first is cancelled on every outcome. The flag in second then allows only
        // one reply.
        val value = result as Boolean?
        (first as CancellableTimer).cancel()
        val replied = second as Ref.BooleanRef
        // Only the first outcome is sent back over the channel.
        if (!replied.element) {
            replied.element = true
            val reply = (third as ReplyHolder).reply
            // A failed result is sent as a wrapped error; otherwise the reply is a one-element
            // list holding the value.
            val error = ResultHelper.exceptionOrNull(value)
            if (error != null) {
                reply.reply(MessageErrors.wrapError(error))
            } else {
                reply.reply(ListHelper.listOf(value))
            }
        }
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesCmacKey(): AesCmacKey {
        // first holds the parameters, second the key material wrapped in a RefHolder of Bytes, and
        // third an optional Int key ID. Missing parameters or material, a size mismatch, or an ID
        // that does not match the variant each throw GeneralSecurityException.
        val parameters = first as AesCmacParameters?
        if (parameters != null) {
            val keyMaterial = second as RefHolder?
            if (keyMaterial != null) {
                if (parameters.keySize != (keyMaterial.value as Bytes).data.size) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val variant = parameters.variant
                val noPrefix = Variant.AES_CMAC_NO_PREFIX
                // An ID is required exactly when the variant adds a prefix.
                if (variant !== noPrefix && third as Int? == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant === noPrefix && third as Int? != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                // Output prefix: empty, or a marker byte followed by the key ID.
                val outputPrefix: Bytes
                if (variant === noPrefix) {
                    outputPrefix = Bytes.copyFrom(ByteArray(0))
                } else if (variant !== Variant.AES_CMAC_LEGACY && variant !== Variant.AES_CMAC_CRUNCHY) {
                    if (variant !== Variant.AES_CMAC_TINK) {
                        throw IllegalStateException("Unknown AesCmacParametersParameters.Variant: " + (first as AesCmacParameters).variant)
                    }
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array())
                } else {
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array())
                }
                return AesCmacKey(first as AesCmacParameters, outputPrefix)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    @Throws(GeneralSecurityException::class)
    fun buildAesCmacParameters(): AesCmacParameters {
        // first is the key size, second the tag size and third the variant. They are checked in
        // that order, and no ranges are checked here.
        val keySize = first as Int? ?: throw GeneralSecurityException("key size not set")
        if (second as Int? == null) {
            throw GeneralSecurityException("tag size not set")
        }
        if (third as Variant? == null) {
            throw GeneralSecurityException("variant not set")
        }
        return AesCmacParameters(keySize, second as Int, third as Variant)
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacKey(): HmacKey {
        // Follows buildAesCmacKey step for step, using the HMAC variants.
        val parameters = first as HmacParameters?
        if (parameters != null) {
            val keyMaterial = second as RefHolder?
            if (keyMaterial != null) {
                if (parameters.keySize != (keyMaterial.value as Bytes).data.size) {
                    throw GeneralSecurityException("Key size mismatch")
                }
                val variant = parameters.variant
                val noPrefix = Variant.HMAC_NO_PREFIX
                if (variant !== noPrefix && third as Int? == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                }
                if (variant === noPrefix && third as Int? != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                }
                val outputPrefix: Bytes
                if (variant === noPrefix) {
                    outputPrefix = Bytes.copyFrom(ByteArray(0))
                } else if (variant !== Variant.HMAC_LEGACY && variant !== Variant.HMAC_CRUNCHY) {
                    if (variant !== Variant.HMAC_TINK) {
                        throw IllegalStateException("Unknown HmacParameters.Variant: " + (first as HmacParameters).variant)
                    }
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put(1.toByte()).putInt(third as Int).array())
                } else {
                    outputPrefix = Bytes.copyFrom(ByteBuffer.allocate(5).put(0.toByte()).putInt(third as Int).array())
                }
                return HmacKey(first as HmacParameters, outputPrefix)
            }
        }
        throw GeneralSecurityException("Cannot build without parameters and/or key material")
    }

    /**
     * Only kind 14 releases EGL objects when collected. release leaves first as the no-display
     * value, so a holder already released explicitly skips the EGL calls here.
     */
    fun finalize() {
        when (kind) {
            14 -> release()
            else -> {}
        }
    }

    /**
     * Each dependency is resolved fresh on every call. The result puts the context in first, the
     * store in second and the config in third, the layout schedule() reads; schedule() also needs
     * the store to be a SqliteEventStore.
     */
    override fun get(): Any {
        val context = (first as Provider<*>).get() as Context
        val eventStore = (second as Provider<*>).get() as EventStore
        val schedulerConfig = (third as InstanceFactory<*>).get() as SchedulerConfig
        return ScopedHolder(context, eventStore, schedulerConfig, 11)
    }

    /**
     * A color list found through the attribute's resource id comes first. If the id is 0 or the
     * lookup yields null, the TypedArray's own value is used.
     */
    fun getColorStateList(index: Int): ColorStateList? {
        val attributes = second as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                val list = b_2.b(first as Context, resourceId)
                if (list != null) {
                    return list
                }
            }
        }
        return attributes.getColorStateList(index)
    }

    /**
     * third is set by initExtractor, so this is -1 until that has run.
     */
    fun getPosition(): Long {
        val input = third as DefaultExtractorInput?
        if (input != null) {
            return input.position
        }
        return -1L
    }

    /**
     * A drawable with a non-zero resource id comes from ContextResources; otherwise the TypedArray
     * resolves it.
     */
    fun getDrawable(index: Int): Drawable? {
        val attributes = second as TypedArray
        if (attributes.hasValue(index)) {
            val resourceId = attributes.getResourceId(index, 0)
            if (resourceId != 0) {
                return ContextResources.getDrawable(first as Context, resourceId)
            }
        }
        return attributes.getDrawable(index)
    }

    /**
     * Unlike getDrawable, this returns null instead of falling back when there is no resource id.
     * The lookup holds the lock on the shared DrawableCache.
     */
    fun getDrawableIfKnown(index: Int): Drawable? {
        if ((second as TypedArray).hasValue(index)) {
            val resourceId = (second as TypedArray).getResourceId(index, 0)
            if (resourceId != 0) {
                val drawableCache = DrawableCache.get()
                val context = first as Context
                return synchronized(drawableCache) {
                    drawableCache.resourceManager.getDrawable(context, resourceId, true)
                }
            }
        }
        return null
    }

    /**
     * The TypedValue is created once, kept in third and reused across calls. Null is returned when
     * there is no resource id or the context is restricted.
     */
    fun getFont(index: Int, style: Int, fontCallback: FontCallback?): Typeface? {
        val resourceId = (second as TypedArray).getResourceId(index, 0)
        if (resourceId != 0) {
            if (third as TypedValue? == null) {
                third = TypedValue()
            }
            val context = first as Context
            val typedValue = third as TypedValue
            if (!context.isRestricted) {
                return TypefaceLoader.loadFont(context, resourceId, typedValue, style, fontCallback, true, false)
            }
        }
        return null
    }

    /**
     * A stub binder wrapping the listener goes into the parcel, which is sent with transaction
     * code 9. A RemoteException is rethrown as RemoteFailure.
     */
    fun registerListener(listener: RemoteListener) {
        try {
            val proxy = second as ServiceProxy
            val stub = ListenerStub(this, listener)
            val parcel = proxy.obtainParcel()
            ParcelHelper.writeStrongBinder(parcel, stub)
            proxy.transact(parcel, 9)
        } catch (e: RemoteException) {
            throw RemoteFailure(e)
        }
    }

    @Throws(IOException::class)
    fun initExtractor(
        reader: DataReader,
        uri: Uri,
        responseHeaders: Map<String, List<String>>,
        position: Long,
        length: Long,
        output: ExtractorOutput
    ) {
        // The input is replaced on every call, so getPosition follows the latest one. An extractor
        // already chosen in second is kept, and the early return skips init for it.
        val input = DefaultExtractorInput(reader, position, length)
        third = input
        if (second as Extractor? != null) {
            return
        }
        val extractors = (first as ExtractorsFactory).createExtractors(uri, responseHeaders)
        val count = extractors.size
        Iterables.checkNonnegative(count, "expectedSize")
        val failureDetails = ListBuilder<Any>(count)
        // A lone extractor is taken without sniffing; with several, each is sniffed in list order.
        if (extractors.size != 1) {
            // Sniff each extractor in turn until one recognises the stream.
            for (extractor in extractors) {
                try {
                    if (extractor.sniff(input)) {
                        second = extractor
                        break
                    }
                    failureDetails.add(extractor.getSniffFailureDetails())
                } catch (e: EOFException) {
                    // Not enough data for this extractor; try the next one.
                } finally {
                    // After each attempt, either an extractor was chosen or the read position is
                    // back at the start; sniffing must only peek. Resetting peekPosition lets the
                    // next extractor see the data from the beginning, and the finally block also
                    // runs on break.
                    Assertions.checkState(second as Extractor? != null || input.position == position)
                    input.peekPosition = 0
                }
            }
            // Extractors that hit EOF add no failure details. The message names every extractor
            // tried.
            if (second as Extractor? == null) {
                val message = "None of the available extractors (" +
                    Joiner(", ").join(Iterables.transform(ImmutableLists.copyOf(extractors), SelectorFunction(9))) +
                    ") could read the stream."
                throw ParserException(message, failureDetails.build())
            }
        } else {
            second = extractors[0]
        }
        (second as Extractor).init(output)
    }

    fun recycle() {
        (second as TypedArray).recycle()
    }

    /**
     * first is the display and second the context. Making no surface and no context current
     * unbinds the context before it is destroyed. The thread is then released and the display
     * terminated, and resetting the slots makes later calls skip the EGL work.
     */
    fun release() {
        val display = first as EglDisplay
        val noDisplay = EglDefaults.noDisplay
        if (display !== noDisplay) {
            val noSurface = EglDefaults.noSurface
            val noContext = EglDefaults.noContext
            val eglDisplay = display.handle
            val eglSurface = noSurface.handle
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, noContext.handle)
            val context = second as EglContext
            EGL14.eglDestroyContext(display.handle, context.handle)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display.handle)
        }
        first = noDisplay
        second = EglDefaults.noContext
        third = null
    }

    /**
     * The job id comes from the transport context. Unless forced, a pending job with an equal or
     * later attempt is left alone. Otherwise a job is scheduled with a delay and constraints taken
     * from the config and the store's next request time.
     */
    fun schedule(transportContext: TransportContext, attemptNumber: Int, force: Boolean) {
        val config = third as SchedulerConfig
        val context = first as Context
        val serviceComponent = ComponentName(context, JobInfoSchedulerService::class.java)
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The job id is a checksum over package, backend, priority and extras.
        val checksum = Adler32()
        checksum.update(context.packageName.toByteArray(Charset.forName("UTF-8")))
        val backendName = transportContext.backendName
        checksum.update(backendName.toByteArray(Charset.forName("UTF-8")))
        // The priority is hashed as four big-endian bytes from a fresh buffer.
        val buffer = ByteBuffer.allocate(4)
        val priority = transportContext.priority
        checksum.update(buffer.putInt(PriorityMapping.toInt(priority)).array())
        val extras = transportContext.extras
        if (extras != null) {
            checksum.update(extras)
        }
        // Adler32 yields an unsigned 32-bit value in a Long; toInt keeps the low 32 bits, so the
        // id may be negative. Equal inputs give the same id, so the job scheduled below replaces
        // any job already using that id.
        val jobId = checksum.value.toInt()
        // If a pending job has attempt 2, a request for attempt 1 or 2 returns here, while a
        // request for attempt 3 goes on to reschedule.
        if (!force) {
            for (info in jobScheduler.allPendingJobs) {
                val existingAttempt = info.extras.getInt("attemptNumber")
                if (info.id == jobId) {
                    if (existingAttempt >= attemptNumber) {
                        TransportLog.debug("JobInfoScheduler", "Upload for context %s is already scheduled. Returning...", transportContext)
                        return
                    }
                    break
                }
            }
        }
        // Without a matching row, next_request_ms counts as 0. The cursor is closed even if
        // reading fails.
        val cursor = (second as SqliteEventStore).getDatabase()
            .rawQuery(
                "SELECT next_request_ms FROM transport_contexts WHERE backend_name = ? and priority = ?",
                arrayOf(backendName, PriorityMapping.toInt(priority).toString())
            )
        val nextRequestMs: Long = try {
            if (cursor.moveToNext()) {
                cursor.getLong(0)
            } else {
                0L
            }
        } finally {
            cursor.close()
        }
        val builder = JobInfo.Builder(jobId, serviceComponent)
        builder.setMinimumLatency(config.getScheduleDelay(priority, nextRequestMs, attemptNumber))
        // The config must have an entry for this priority or the cast fails. Unmetered network is
        // required only when flagged, and charging and idle are added only when flagged.
        val flags = (config.configValues[priority] as ConfigValue).flags
        if (flags.contains(Flag.NETWORK_UNMETERED)) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        }
        if (flags.contains(Flag.DEVICE_CHARGING)) {
            builder.setRequiresCharging(true)
        }
        if (flags.contains(Flag.DEVICE_IDLE)) {
            builder.setRequiresDeviceIdle(true)
        }
        // The attempt, backend, priority and Base64 extras are stored with the job, so the service
        // can rebuild the context and the next scheduling can compare attempts.
        val bundle = PersistableBundle()
        bundle.putInt("attemptNumber", attemptNumber)
        bundle.putString("backendName", backendName)
        bundle.putInt("priority", PriorityMapping.toInt(priority))
        if (extras != null) {
            bundle.putString("extras", Base64.encodeToString(extras, Base64.DEFAULT))
        }
        builder.setExtras(bundle)
        jobScheduler.schedule(builder.build())
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setKeySizeBytes(keySizeBytes: Int) {
        if (keySizeBytes != 16 && keySizeBytes != 32) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size %d; only 128-bit and 256-bit AES keys are supported", Integer.valueOf(keySizeBytes * 8))
            )
        }
        first = keySizeBytes
    }

    override fun then(task: Task<Any?>): Any? {
        // The token comes from the finished task. The auth instance belongs to the app named by
        // the user in third.
        val result = task.result as TokenResult
        val instance = FirebaseAuth.getInstance(ServiceRegistry.getInstance((third as AuthUserImpl).appName))
        val token = result.token
        // Token and recipient must be non-null and non-empty; null settings are replaced by
        // defaults before the request type is set.
        Preconditions.checkNotNull(token)
        val recipient = first as String
        var settings = second as ActionCodeOptions?
        Preconditions.checkNotEmpty(token)
        Preconditions.checkNotEmpty(recipient)
        if (settings == null) {
            settings = ActionCodeOptions(ActionCodeOptionsBuilder())
        }
        val languageCode = instance.i
        if (languageCode != null) {
            settings.languageCode = languageCode
        }
        val api = instance.e
        settings.requestType = 7
        return api.execute(com.google.android.gms.internal.firebase_auth_api.t_2(token, recipient, settings))
    }

    fun updateNotification(options: NotificationOptions, notify: Boolean) {
        val context = first as Context
        val iconName = options.iconName
        // getIdentifier returns 0 for an unknown name, and in that case the navigation_empty_icon
        // drawable is used.
        val identifier = context.resources.getIdentifier(iconName, "drawable", context.packageName)
        val icon = if (identifier == 0)
            context.resources.getIdentifier("navigation_empty_icon", "drawable", context.packageName) else identifier
        val builder = third as m_2
        val title = options.title
        builder.e = m_2.b(title)
        builder.H.icon = icon
        builder.f = m_2.b(options.subtitle)
        builder.p = m_2.b(options.description)
        val color = options.color
        // A null color clears the stored color rather than keeping the previous one.
        if (color != null) {
            builder.A = color
            builder.w = true
            builder.x = true
        } else {
            builder.A = 0
            builder.w = false
            builder.x = true
        }
        if (options.onTapBringToFront) {
            // Tapping opens the app's own launch intent in a new task through an immutable
            // PendingIntent. With no launch intent, or with onTapBringToFront false, no tap action
            // is set.
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val intent = launchIntent?.setPackage(null)
            val tapIntent = intent?.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            builder.g = if (tapIntent != null) PendingIntent.getActivity(context, 0, tapIntent, PendingIntent.FLAG_IMMUTABLE) else null
        } else {
            builder.g = null
        }
        // The notification is posted under id 75418 only when notify is true; the constructor
        // passes false.
        if (notify) {
            N_2(context).b(null, 75418, (third as m_2).a())
        }
    }

    companion object {
        @JvmStatic
        fun isEmptyOrMarker(value: String?): Boolean {
            return TextUtils.isEmpty(value) || value == Constants.EMPTY_MARKER
        }

        @JvmStatic
        fun obtainStyledAttributes(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): ScopedHolder {
            return ScopedHolder(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }
    }
}
