/*
 * Runs one of many small actions chosen by kind, casting target and payload to what that action
 * needs; most kinds forward a value to a callback, channel or listener. The largest branch, kind
 * 6, reads one received RTSP message as a list of lines. A status line is matched to a pending
 * request by CSeq and drives the client's next step, while any other first line is answered with a
 * 405 response. Kinds 27 and 28 and the default branch update or clear video state on the player
 * reached through the dispatcher's listener. Any kind without its own branch falls to the default
 * branch, which expects an o5_2 target.
 */
package app.bridge2

import U0.H_2
import U0.g0_2
import U0.p_2

import W6.K_2
import W6.c0_2
import W6.h0_2

import X0.G_2

import X2.s_2

import android.app.job.JobParameters
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.widget.Toast

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import b1.y
import b1.z_2

import app.config.B5_2


import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.firebase_auth_api.o5_2
import com.zallenor.im.MainActivity

import io.flutter.plugin.common.MethodChannel

import java.net.URL
import java.util.Locale

import k1.r_2

import kotlin.jvm.internal.t_2

import l0.i_2

import n1.A_2
import n1.B
import n1.C_2
import n1.E_2
import n1.l
import n1.u_2

import r1.Z_2

import u7.Y_2

import w7.m_2
import w7.n_2

/**
 * Runnable shared by many call sites; [kind] selects the action, which casts [target] and
 * [payload] to the types it needs.
 */
class ActionRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * Builds a kind-28 runnable, so run() goes to updateVideoFormat with format as payload;
     * evaluation is not stored.
     */
    constructor(dispatcher: o5_2, format: p_2, evaluation: b1.e_2?) : this(28, dispatcher, format)

    /**
     * Stores value once and hands it to the handler that was waiting for it. A second call finds b
     * no longer identical to n_2.d and throws. The handler is taken and cleared inside the lock
     * but called after the lock is released.
     */
    private fun provideOnce() {
        val provider = target as n_2
        val value = payload as U7.b_2
        if (provider.b !== n_2.d) {
            throw IllegalStateException("provide() can be called only once.")
        }
        val handler = synchronized(provider) {
            val pendingHandler = provider.a
            provider.a = null
            provider.b = value
            pendingHandler
        }
        handler.c(value)
    }

    private fun addProvider() {
        val providerSet = target as m_2
        val provider = payload as U7.b_2
        synchronized(providerSet) {
            // Until the values are built only the provider is kept.
            if (providerSet.b == null) {
                providerSet.a.add(provider)
            } else {
                // Once b exists, get() runs while the set's lock is held, and only its result is
                // added.
                providerSet.b.add(provider.get())
            }
        }
    }

    /**
     * Stores the new size on the player and passes it, wrapped in y, to player.o under code 25.
     */
    private fun updateVideoSize() {
        val dispatcher = target as o5_2
        val videoSize = payload as g0_2?
        val listener = dispatcher.c as z_2
        val player = listener.a
        player.i0 = videoSize
        player.o.e(25, y(videoSize))
    }

    /**
     * Keeps the format in player.U, which the default branch of run() later clears, and reports it
     * through collector.l with k() as the first argument.
     */
    private fun updateVideoFormat() {
        val dispatcher = target as o5_2
        val format = payload as p_2?
        val listener = dispatcher.c as z_2
        val player = listener.a
        player.U = format
        val collector = player.u
        collector.l(collector.k(), 1017, c1.c_2(27))
    }

    override fun run() {
        when (kind) {
            0 -> {
                val ctx = target as MainActivity
                try {
                    // Pinning is skipped silently when the launcher reports no support. Any
                    // failure below, from a missing map key to a failed download, is caught and
                    // only printed, leaving no shortcut.
                    val mgr = ctx.getSystemService(ShortcutManager::class.java)
                    if (mgr.isRequestPinShortcutSupported) {
                        val shortcutArgs = payload as Map<*, *>
                        val id = shortcutArgs["appId"] as String
                        val name = shortcutArgs["appName"] as String
                        val iconUrl = shortcutArgs["appIcon"] as String
                        // The icon is downloaded through a blocking stream on whatever thread runs
                        // this runnable.
                        val iconBitmap = BitmapFactory.decodeStream(URL(iconUrl).openStream())
                        val intent = Intent(ctx, MainActivity::class.java)
                        intent.action = Intent.ACTION_VIEW
                        // The whole argument map, converted by i8.n_2().g, travels in the
                        // "shortcut" extra of the ACTION_VIEW intent that opens MainActivity when
                        // the shortcut is tapped.
                        intent.putExtra("shortcut", i8.n_2().g(shortcutArgs))
                        val shortcut = ShortcutInfo.Builder(ctx, id)
                            .setShortLabel(name)
                            .setIcon(Icon.createWithBitmap(iconBitmap))
                            .setIntent(intent)
                            .build()
                        mgr.requestPinShortcut(shortcut, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            1 -> {
                // Asks the Flutter side over the channel to run "joinMiniApp" with the id, which
                // may be null.
                val miniAppId = target as String?
                (payload as MethodChannel).invokeMethod("joinMiniApp", miniAppId)
            }
            2 -> {
                val owner = target as k1.c_2
                val task = payload as ActionRunnable?
                owner.c.d()
                val guard = owner.b
                synchronized(guard.a) {
                    guard.b()
                    task!!.run()
                }
            }
            3 -> {
                val target = target as r_2
                val msg = payload as s_2?
                target.D_2.set(target.R(msg, target.x, 0))
            }
            // Completes the pending Flutter method call with the list.
            4 -> (target as MethodChannel.Result).success(payload as List<*>?)
            5 -> (target as jc.n_2).B(payload as kc.d_2?)
            6 -> {
                val listener = target as X2.e_2
                @Suppress("UNCHECKED_CAST")
                val lines = payload as K_2<String>
                val client = listener.c as n1.m_2
                val sender = client.g
                val pending = client.f
                // A first line matching this pattern is handled as a response to one of the
                // client's requests; anything else is handled as a request from the server.
                val statusPattern = n1.z_2.b
                if (statusPattern.matcher(lines[0]).matches()) {
                    // Response to one of our requests.
                    val matcher = statusPattern.matcher(lines[0])
                    B5_2.f(matcher.matches())
                    val status = Integer.parseInt(matcher.group(1)!!)
                    val separator = lines.indexOf("")
                    B5_2.f(separator > 0)
                    val headerBuilder = j.r_2(5, 0.toByte())
                    headerBuilder.m(lines.subList(1, separator))
                    val headers = n1.n_2(headerBuilder)
                    val body = d8.c_2(n1.z_2.h).l(lines.subList(separator + 1, lines.size) as Collection<*>)
                    // The CSeq header is required: a missing one fails on !!, and a non-number
                    // fails in parseInt.
                    val cseq = Integer.parseInt(headers.b("CSeq")!!)
                    val errorListener = client.a
                    // A response whose CSeq has no pending request is dropped. A matched request
                    // is removed before handling, so a repeated response is ignored.
                    val request = pending.get(cseq) as A_2?
                    if (request != null) {
                        pending.remove(cseq)
                        val method = request.b
                        try {
                            // For non-200 codes, 401 may retry with credentials, 301 and 302
                            // follow the redirect, and 461 and every other code report an error
                            // through n1.m_2.a.
                            if (status != 200) {
                                if (status != 401) {
                                    if (status != 461) {
                                        if (status != 301 && status != 302) {
                                            val message = n1.z_2.g(method) + " " + status
                                            n1.m_2.a(client, Wb.d_2(message))
                                        } else {
                                            // State -1 is kept; any other state goes back to 0
                                            // before the request is sent again.
                                            if (client.o != -1) {
                                                client.o = 0
                                            }
                                            val location = headers.b("Location")
                                            if (location == null) {
                                                errorListener.f("Redirection without new location.", null)
                                            } else {
                                                client.h = Uri.parse(location)
                                                // client.j is replaced only when n1.z_2.d finds user
                                                // info in the new location.
                                                val userInfo = n1.z_2.d(client.h)
                                                if (userInfo != null) {
                                                    client.j = userInfo
                                                }
                                                val uri = client.h
                                                val session = client.k
                                                // The method-2 (DESCRIBE) request with Accept:
                                                // application/sdp is sent to the new location with
                                                // the current session in client.k.
                                                sender.D(
                                                    sender.q(
                                                        2, session,
                                                        h0_2.c(1, arrayOf<Any?>("Accept", "application/sdp"), null),
                                                        uri
                                                    )
                                                )
                                            }
                                        }
                                    } else {
                                        val message = n1.z_2.g(method) + " " + status
                                        val transport = request.c.b("Transport")!!
                                        // A method-10 request whose own Transport header lacks
                                        // "TCP" gets a u_2 error, otherwise a Wb.d_2 error. That
                                        // request must carry a Transport header.
                                        n1.m_2.a(
                                            client,
                                            if (method == 10 && !transport.contains("TCP")) u_2(message) else Wb.d_2(message)
                                        )
                                    }
                                } else if (client.j != null && !client.q) {
                                    // A 401 is retried only when client.j is set and no retry has
                                    // happened yet. client.q is set below, so a second 401 goes to
                                    // the error branch.
                                    val challenges = headers.a.g(n1.n_2.a("WWW-Authenticate"))
                                    if (challenges.isEmpty()) {
                                        throw H_2.b("Missing WWW-Authenticate header in a 401 response.", null)
                                    }
                                    // Each challenge is parsed into client.n in turn, stopping at
                                    // the first whose b is 2, and the last one parsed stays if
                                    // none is. For example, with challenges [x, y] and x giving b
                                    // == 2, y is never read.
                                    var index = 0
                                    while (index < challenges.size) {
                                        val authorization = n1.z_2.e(challenges[index] as String?)
                                        client.n = authorization
                                        if (authorization.b == 2) {
                                            break
                                        }
                                        index++
                                    }
                                    sender.C()
                                    client.q = true
                                } else {
                                    val message = n1.z_2.g(method) + " " + status
                                    n1.m_2.a(client, Wb.d_2(message))
                                }
                            } else {
                                when (method) {
                                    // These methods need no further action after a 200.
                                    1, 3, 7, 8, 9, 11, 12 -> {}
                                    2 -> {
                                        // The body of a DESCRIBE response is parsed and passed to
                                        // listener.r together with the headers.
                                        val sessionDescription: E_2 = n1.F_2.a(body)
                                        listener.r(s_2(27, headers, sessionDescription))
                                    }
                                    4 -> {
                                        // An empty Public list is treated as no restriction, and
                                        // only a non-empty list lacking method 2 stops the flow.
                                        // Nothing is sent once client.m, the keep-alive created
                                        // for method 6, exists.
                                        val methods = K_2.s(n1.z_2.b(headers.b("Public")))
                                        if (client.m == null) {
                                            if (!methods.isEmpty() && !methods.contains(2)) {
                                                errorListener.f("DESCRIBE not supported.", null)
                                            } else {
                                                val uri = client.h
                                                val session = client.k
                                                sender.D(
                                                    sender.q(
                                                        2, session,
                                                        h0_2.c(1, arrayOf<Any?>("Accept", "application/sdp"), null),
                                                        uri
                                                    )
                                                )
                                            }
                                        }
                                    }
                                    5 -> listener.s()
                                    6 -> {
                                        val range = headers.b("Range")
                                        // A missing Range header falls back to B.c, and a missing
                                        // or unparsable RTP-Info header falls back to c0_2.e
                                        // instead of failing the response.
                                        val timing = if (range == null) B.c else B.a(range)
                                        val trackTimings = try {
                                            val rtpInfo = headers.b("RTP-Info")
                                            if (rtpInfo == null) {
                                                c0_2.e
                                            } else {
                                                C_2.a(client.h, rtpInfo)
                                            }
                                        } catch (e: H_2) {
                                            c0_2.e
                                        }
                                        val trackInfos = K_2.s(trackTimings)
                                        val state = client.o
                                        // Only states 1 and 2 are accepted here, and the state
                                        // then becomes 2.
                                        B5_2.q(state == 1 || state == 2)
                                        client.o = 2
                                        if (client.m == null) {
                                            // The keep-alive is created once, with a delay of half
                                            // of client.l, so l = 60000 gives 30000. Its flag c
                                            // keeps it from being posted twice.
                                            val interval = client.l / 2L
                                            val keepAlive = l(client, interval)
                                            client.m = keepAlive
                                            if (!keepAlive.c) {
                                                keepAlive.c = true
                                                keepAlive.a.postDelayed(keepAlive, interval)
                                            }
                                        }
                                        client.s = -9223372036854775807L
                                        client.b.d(G_2.N(timing.a), trackInfos)
                                    }
                                    10 -> {
                                        val session = headers.b("Session")
                                        val transport = headers.b("Transport")
                                        // Both headers are mandatory. The parsed session's c
                                        // becomes client.k, passed with later requests, and its b
                                        // becomes client.l, which sets the keep-alive delay used
                                        // for method 6.
                                        if (session == null || transport == null) {
                                            throw H_2.b("Missing mandatory session or transport header", null)
                                        }
                                        val sessionHeader = n1.z_2.c(session)
                                        // State -1 is refused; a success moves the client to state
                                        // 1 before client.c() continues.
                                        B5_2.q(client.o != -1)
                                        client.o = 1
                                        client.k = sessionHeader.c as String?
                                        client.l = sessionHeader.b
                                        client.c()
                                    }
                                    else -> throw IllegalStateException()
                                }
                            }
                        } catch (e: H_2) {
                            // Only H_2 and IllegalArgumentException are routed to the client as
                            // errors. The IllegalStateException for an unknown method escapes
                            // run().
                            n1.m_2.a(client, Wb.d_2(e))
                        } catch (e: IllegalArgumentException) {
                            n1.m_2.a(client, Wb.d_2(e))
                        }
                    }
                } else {
                    // Request from the server; it is answered with 405.
                    val matcher = n1.z_2.a.matcher(lines[0])
                    B5_2.f(matcher.matches())
                    // The request's method and URI are parsed, but the results are discarded.
                    n1.z_2.a(matcher.group(1)!!)
                    Uri.parse(matcher.group(2)!!)
                    val separator = lines.indexOf("")
                    B5_2.f(separator > 0)
                    val headerBuilder = j.r_2(5, 0.toByte())
                    headerBuilder.m(lines.subList(1, separator))
                    val headers = n1.n_2(headerBuilder)
                    d8.c_2(n1.z_2.h).l(lines.subList(separator + 1, lines.size) as Collection<*>)
                    // The request's CSeq is copied into the 405 response headers so that the
                    // response matches the request.
                    val cseq = Integer.parseInt(headers.b("CSeq")!!)
                    val owner = sender.d as n1.m_2
                    val responseHeaderBuilder = j.r_2(owner.c, owner.k, cseq)
                    val response = A2.G_2(405, n1.n_2(responseHeaderBuilder), "")
                    val responseHeaders = response.c as n1.n_2
                    val statusCode = response.b
                    B5_2.f(responseHeaders.b("CSeq") != null)
                    val output = W6.H_2(4)
                    // An unlisted status code throws IllegalArgumentException, which nothing in
                    // this branch catches.
                    val reason = when (statusCode) {
                        200 -> "OK"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        else -> throw IllegalArgumentException()
                    }
                    // The response is written as the status line, one "name: value" line per
                    // header value, a blank line, and then the body.
                    output.b("RTSP/1.0 " + statusCode + " " + reason)
                    val headerMap = responseHeaders.a
                    val names = headerMap.d.keys.o_4()
                    while (names.hasNext()) {
                        val name = names.next() as String
                        val values = headerMap.g(name)
                        for (i in 0 until values.size) {
                            output.b(String.format(Locale.US, "%s: %s", name, values[i]))
                        }
                    }
                    output.b("")
                    output.b(response.d as String?)
                    owner.i.c(output.f())
                    // Raises sender.b to at least cseq + 1 and never lowers it; with sender.b = 3
                    // and cseq = 7 it becomes 8.
                    sender.b = Math.max(sender.b, cseq + 1)
                }
            }
            // Kinds 7 and 8 hand target and payload to static methods on
            // CredentialProviderPlayServicesImpl.
            7 -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(
                target as k0.e_2?,
                payload as Exception?
            )
            8 -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(
                target as k0.e_2?,
                payload as t_2?
            )
            9 -> {
                val jobService = target as JobInfoSchedulerService
                val parameters = payload as JobParameters?
                jobService.jobFinished(parameters, false)
            }
            // Kinds 10 to 14 and 19 to 22 pass a result or an error to a callback, taken either
            // directly or from d() or e().
            10 -> (target as k0.e_2).onError(payload)
            11 -> (target as k0.e_2).onResult(payload as k0.l?)
            12 -> (target as r0.c_2).d()
                .onError((payload as t_2).a)
            13 -> (target as r0.c_2).d()
                .onError(payload as l0.e_2?)
            14 -> (target as r0.c_2).d()
                .onResult(payload as k0.l?)
            15 -> (target as X0.f_2).accept(payload)
            16 -> (target as Z_2).D(payload as z1.A_2?)
            19 -> (target as t0.b_2).e()
                .onError(payload as l0.e_2?)
            20 -> (target as t0.b_2).e()
                .onError((payload as t_2).a)
            21 -> (target as t0.b_2).e()
                .onResult(payload as k0.l?)
            22 -> (target as t0.b_2).e()
                .onError(payload as i_2?)
            23 -> provideOnce()
            24 -> addProvider()
            25 -> {
                val owner = target as Y_2
                val videoSize = payload as g0_2?
                (owner.c as x1.c_2).h.onVideoSizeChanged(videoSize)
            }
            26 -> {
                val dispatcher = target as o5_2
                val counters = payload as b1.c_2?
                val listener = dispatcher.c as z_2
                X2.e_2.b(listener.a.I, counters)
            }
            27 -> updateVideoSize()
            28 -> updateVideoFormat()
            else -> {
                // Every kind not matched above, including 17, 18 and anything above 28, reaches
                // this branch, so its target must be an o5_2 or the cast throws
                // ClassCastException.
                val dispatcher = target as o5_2
                val counters = payload as b1.d_2
                synchronized(counters) {}
                val listener = dispatcher.c as z_2
                val player = listener.a
                val collector = player.u
                val eventTime = collector.i(collector.d.f as r1.H_2?)
                collector.l(eventTime, 1020, b8.p_2(eventTime, counters, 5))
                // Clears the format stored by updateVideoFormat, after the collector has been
                // told, with the event time taken from collector.d.f.
                player.U = null
            }
        }
    }
}
