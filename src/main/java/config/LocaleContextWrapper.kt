/*
 * Wraps a Context, delegating everything to it with no overrides.
 */
package config

import android.content.Context
import android.content.ContextWrapper

class LocaleContextWrapper(base: Context) : ContextWrapper(base)
