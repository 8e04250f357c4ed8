/*
 * Lazily opens a single SharedPreferences file in device-protected storage and caches it behind a
 * synchronized getter. Later calls reuse the cached instance whatever context they pass.
 * createScope builds a C0.b_2 from a name, an optional adapter and a handler.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import app.config.O4_2
import jc.C0_2
import jc.E_2
import qc.e_2

object PrefsStore
{
    private var prefs: SharedPreferences? = null

    @Synchronized
    fun getPreferences(context: Context): SharedPreferences?
    {
        if (prefs == null) {
            // Device protected storage stays readable before the device is unlocked
            prefs = context
                .createDeviceProtectedStorageContext()
                .getSharedPreferences("aegis", Context.MODE_PRIVATE)
        }
        return prefs
    }

    fun createScope(name: String, serviceAdapter: A0.a_2? = null, handler: Lb.a_2 = C0.a_2.a): C0.b_2 =
        C0.b_2(name, serviceAdapter, handler, E_2.b(O4_2.c(e_2.c, C0_2())))
}
