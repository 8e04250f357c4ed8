/*
 * Turns the outcome of an asynchronous call into one reply on a Flutter BasicMessageChannel, with
 * kind choosing the encoding. For most kinds the argument is cast to j_2, and j_2.a takes a
 * Throwable from its field a. The reply then carries either an encoded error, or the value from
 * n_2.g built from field a, where an i_2 instance in that field counts as null. Kinds 1 to 5 hand
 * the reply and the result to GoogleSignInApi.Companion instead. Every other branch returns o_2.a
 * after replying.
 */
package signin.bridge;

import Kb.i_2;
import Kb.j_2;
import Kb.o_2;

import Lb.n_2;

import Zb.l;

import android.util.Log;

import app.camera.SignInAccount;

import app.config.ErrorWrapper;

import app.media2.ErrorMapper;

import fileselector.FileResponse;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugins.googlesignin.GoogleSignInApi;

import java.util.List;

public final class GoogleSignInReply implements l {
    // Selects how the result is turned into a reply
    public final int kind;
    public final BasicMessageChannel.Reply reply;

    public GoogleSignInReply(BasicMessageChannel.Reply reply, int kind) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                // Kind 0 reports errors through ErrorWrapper.wrap. On success it replies with
                // n_2.g(null) and drops whatever field a held.
                Throwable error = j_2.a(((j_2) obj).a);
                if (error != null) {
                    this.reply.reply(ErrorWrapper.wrap(error));
                } else {
                    this.reply.reply(n_2.g(null));
                }
                return o_2.a;
            }
            case 1:
                // Kinds 1 to 5 send nothing here; the called GoogleSignInApi.Companion method does
                // the replying, and its return value is passed back.
                return GoogleSignInApi.Companion.l(this.reply, (j_2) obj);
            case 2:
                return GoogleSignInApi.Companion.j(this.reply, (j_2) obj);
            case 3:
                return GoogleSignInApi.Companion.k(this.reply, (j_2) obj);
            case 4:
                return GoogleSignInApi.Companion.d(this.reply, (j_2) obj);
            case 5:
                return GoogleSignInApi.Companion.a(this.reply, (j_2) obj);
            case 6: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    // Kinds 6 to 14 encode errors with ErrorMapper.map rather than
                    // ErrorWrapper.wrap.
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    // If field a holds an i_2, the reply value is null. A value of any type other
                    // than SignInAccount throws ClassCastException before anything is sent, so
                    // that call produces no reply.
                    SignInAccount account = (SignInAccount) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(account));
                }
                return o_2.a;
            }
            case 7: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    SignInAccount account = (SignInAccount) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(account));
                }
                return o_2.a;
            }
            case 8: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    SignInAccount account = (SignInAccount) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(account));
                }
                return o_2.a;
            }
            case 9: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    // Kinds 9, 11, 12 and 13 share this Boolean shape; kind 10 differs only by
                    // casting to List.
                    Boolean value = (Boolean) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(value));
                }
                return o_2.a;
            }
            case 10: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    List list = (List) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(list));
                }
                return o_2.a;
            }
            case 11: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    Boolean value = (Boolean) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(value));
                }
                return o_2.a;
            }
            case 12: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    Boolean value = (Boolean) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(value));
                }
                return o_2.a;
            }
            case 13: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    Boolean value = (Boolean) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(value));
                }
                return o_2.a;
            }
            case 14: {
                // On success kind 14 replies with n_2.g(null), as kind 0 does, but it maps errors
                // through ErrorMapper.
                Throwable error = j_2.a(((j_2) obj).a);
                if (error != null) {
                    this.reply.reply(ErrorMapper.map(error));
                } else {
                    this.reply.reply(n_2.g(null));
                }
                return o_2.a;
            }
            case 15: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    // Kinds 15, 16 and the default branch send a three-string array to n_2.h. For
                    // example, an IOException with message x and no cause gives IOException, then
                    // java.io.IOException: x, then Cause: null, Stacktrace: followed by the trace
                    // text.
                    this.reply.reply(n_2.h(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                } else {
                    String text = (String) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(text));
                }
                return o_2.a;
            }
            case 16: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(n_2.h(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                } else {
                    FileResponse response = (FileResponse) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(response));
                }
                return o_2.a;
            }
            // Kind 17 and any value outside 0 to 16 land here and expect a List in field a.
            default: {
                j_2 result = (j_2) obj;
                Throwable error = j_2.a(result.a);
                if (error != null) {
                    this.reply.reply(n_2.h(new String[]{error.getClass().getSimpleName(), error.toString(), "Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error)}));
                } else {
                    List list = (List) (result.a instanceof i_2 ? null : result.a);
                    this.reply.reply(n_2.g(list));
                }
                return o_2.a;
            }
        }
    }
}
