/*
 * Packs several unrelated callbacks into one class, where the kind given at construction decides
 * what each interface method does. It answers channel messages, shuts down executors, maps inputs
 * to values such as query results or class names, and looks up decoder extractor constructors by
 * reflection. No state is kept besides kind, so one instance is tied to one behavior.
 */
package app.camera

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import app.media2.ErrorMapper
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.concurrent.ExecutorsRegistrar
import io.flutter.plugin.common.BasicMessageChannel
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService

/**
 * Bundles several small callbacks; [kind] selects which one a call runs.
 */
class ChannelDispatcher(val kind: Int) : BasicMessageChannel.MessageHandler<Any?>, q5.f_2, V6.h_2, X0.f_2, w7.d_2, U7.a_2, w7.c_2 {

    /**
     * The camera binding is not stored; only kind is kept.
     */
    constructor(camera: ActivityBinding, kind: Int) : this(kind)

    override fun a(registrar: ComponentRegistrar): List<*> {
        return registrar.components
    }

    /**
     * Kind 11 only dereferences field b with !!, so its sole effect is a NullPointerException when
     * b is null; every other kind shuts the executor down.
     */
    override fun accept(value: Any?) {
        when (kind) {
            11 -> {
                (value as r1.d0_2).b!!
            }
            else -> (value as ExecutorService).shutdown()
        }
    }

    override fun apply_2(input: Any?): Any? {
        return when (kind) {
            3 -> {
                // Returns each transport context that has at least one event, once because of
                // distinct; column 0, _id, is selected but not read below.
                val cursor = (input as SQLiteDatabase).rawQuery(
                    "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                    arrayOf<String>()
                )
                try {
                    val list = ArrayList<Any?>()
                    while (cursor.moveToNext()) {
                        val builder = j5.i_2.a()
                        builder.b0(cursor.getString(1))
                        builder.d = t5.a_2.b(cursor.getInt(2))
                        val extras = cursor.getString(3)
                        // Extras are stored as Base64 text; a null column stays null instead of
                        // becoming an empty array.
                        builder.c = if (extras == null) null else Base64.decode(extras, Base64.DEFAULT)
                        list.add(builder.B())
                    }
                    list
                } finally {
                    // The cursor is closed even when building an entry throws.
                    cursor.close()
                }
            }
            4 -> (input as Cursor).count > 0
            9 -> (input as z1.p_2).javaClass.simpleName
            // A new dispatcher of kind 12 is passed along, whose apply_2 reads field c of a U0.V_2
            // input.
            10 -> W6.K_2.s(W6.s_2.u((input as r1.F_2).s().b, ChannelDispatcher(12)))
            12 -> (input as U0.V_2).c
            13 -> (input as W1.a_2).b
            else -> (input as W1.a_2).c
        }
    }

    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    fun b(): Constructor<*>? {
        return when (kind) {
            // The FLAC extractor constructor, taking one int, is returned only when
            // FlacLibrary.isAvailable() yields exactly true; a false or null result gives null,
            // and a missing class surfaces as ClassNotFoundException.
            22 ->
                if (true == Class.forName("androidx.media3.decoder.flac.FlacLibrary")
                        .getMethod("isAvailable").invoke(null)
                ) {
                    Class.forName("androidx.media3.decoder.flac.FlacExtractor").asSubclass(z1.p_2::class.java)
                        .getConstructor(Int::class.javaPrimitiveType)
                } else {
                    null
                }
            else -> Class.forName("androidx.media3.decoder.midi.MidiExtractor").asSubclass(z1.p_2::class.java)
                .getConstructor()
        }
    }

    override fun c(value: U7.b_2) {
        // nothing to do
    }

    override fun create(container: w7.b_2): Any? {
        return when (kind) {
            // Kinds 18, 19 and 20 each pick a different executor from ExecutorsRegistrar, cast to
            // ScheduledExecutorService; other kinds return x7.k.INSTANCE.
            18 -> ExecutorsRegistrar.a.get() as ScheduledExecutorService
            19 -> ExecutorsRegistrar.c.get() as ScheduledExecutorService
            20 -> ExecutorsRegistrar.b.get() as ScheduledExecutorService
            else -> x7.k.INSTANCE
        }
    }

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            0 -> try {
                TODO("Not yet implemented")
            } catch (exception: Throwable) {
                reply.reply(ErrorMapper.map(exception))
            }
            1 -> try {
                TODO("Not yet implemented")
            } catch (exception: Throwable) {
                reply.reply(ErrorMapper.map(exception))
            }
            else -> {
                // Other kinds reply with a one-element list holding true, matching the one-element
                // success lists of CameraCommandHandler.
                val wrapped: List<Any?> = try {
                    listOf(true)
                } catch (exception: Throwable) {
                    ErrorMapper.map(exception)
                }
                reply.reply(wrapped)
            }
        }
    }
}
