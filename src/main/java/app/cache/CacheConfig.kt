package app.cache

import android.os.Handler
import android.os.Looper

/** The main-thread Handler a video tile tells its label to when it is made. */
open class CacheConfig : Handler(Looper.getMainLooper())
