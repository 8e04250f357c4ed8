/*
 * Masks sensitive text in log output according to a configuration that is installed through
 * setConfig; until one is set, redact returns its input unchanged. redact runs the config's
 * built-in patterns and then the precompiled custom regex rules over a string. redactObject uses
 * reflection to render an object field by field, masks fields annotated with @Sensitive using
 * mask, recurses into nested objects, and finally passes the whole result through redact.
 */
package redaction

import com.blackbox.plog.pLogs.redaction.MaskType
import com.blackbox.plog.pLogs.redaction.RedactionConfig
import com.blackbox.plog.pLogs.redaction.RedactionRule
import com.blackbox.plog.pLogs.redaction.Sensitive
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.security.MessageDigest

object LogRedactor {
    @Volatile private var config: RedactionConfig? = null
    @Volatile private var customRules: List<Pair<Regex, RedactionRule>> = emptyList()

    /**
     * The config and the compiled rules are stored together. A null config clears both, so redact
     * then passes its input through unchanged.
     */
    fun setConfig(cfg: RedactionConfig?) {
        config = cfg
        // Rules whose pattern does not compile are skipped
        customRules =
                (cfg?.customRules.orEmpty()).mapNotNull { rule ->
                    runCatching { Regex(rule.patternString) to rule }.getOrNull()
                }
    }

    fun redact(input: String): String {
        val cfg = config ?: return input

        var result = input

        // Built-in patterns run first, then the custom rules in list order. Each step works on the
        // already rewritten text, so a later rule sees earlier masks.
        cfg.enableBuiltInPatterns.forEach { pattern ->
            result = pattern.apply(result, cfg.defaultMaskType)
        }

        customRules.forEach { (pattern, rule) ->
            result = pattern.replace(result) { mask(it.value, rule.maskType) }
        }

        return result
    }

    private fun mask(value: String, maskType: MaskType): String {
        return when (maskType) {
            MaskType.FULL_MASK -> "***"
            MaskType.PARTIAL -> {
                if (value.length <= 3) "***"
                else if (value.length <= 6) "${value.first()}***${value.last()}"
                else "${value.take(2)}${"*".repeat(minOf(value.length - 4, 8))}${value.takeLast(2)}"
            }
            // Only the first 8 hex characters appear in the output. If the digest fails, the
            // value's hashCode is used instead, rendered in hex and padded to 8.
            MaskType.HASH -> {
                val hash =
                        try {
                            val md = MessageDigest.getInstance("SHA-256")
                            val bytes = md.digest(value.toByteArray())
                            bytes.joinToString("") { "%02x".format(it) }
                        } catch (e: Exception) {
                            value.hashCode().toString(16).padStart(8, '0')
                        }
                "[sha256:${hash.take(8)}]"
            }
        }
    }

    /**
     * Nesting is limited to depth 3; anything deeper is only stringified and redacted.
     */
    fun redactObject(depth: Int, obj: Any): String {
        if (depth > 3) return redact(obj.toString())

        val clazz = obj::class.java

        if (clazz.isPrimitive || obj is String || obj is Number || obj is Boolean || obj is Char) {
            return redact(obj.toString())
        }

        // Instance fields of the whole class hierarchy below Object
        val fields = mutableListOf<Field>()
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            fields.addAll(current.declaredFields.filter { !it.isSynthetic && !Modifier.isStatic(it.modifiers) })
            current = current.superclass
        }
        if (fields.isEmpty()) return redact(obj.toString())

        // Only objects with at least one @Sensitive field are expanded field by field
        if (fields.none { it.getDeclaredAnnotation(Sensitive::class.java) != null }) return redact(obj.toString())

        val sb = StringBuilder(clazz.simpleName)
        sb.append("{")
        var first = true
        for (field in fields) {
            val fieldVal = try {
                field.apply { isAccessible = true }.get(obj)
            } catch (e: Exception) {
                // An unreadable field is dropped before the separator logic runs, so it leaves no
                // stray comma.
                continue
            }

            if (!first) sb.append(", ")
            first = false

            sb.append(field.name).append("=")

            val annotation = field.getDeclaredAnnotation(Sensitive::class.java)
            val masked =
                when {
                    // A null annotated field masks the literal text "null".
                    annotation != null -> mask(fieldVal?.toString() ?: "null", annotation.maskType)
                    fieldVal == null -> "null"
                    fieldVal::class.java.isPrimitive || fieldVal is String || fieldVal is Number || fieldVal is Boolean ->
                        fieldVal.toString()
                    depth < 3 -> redactObject(depth + 1, fieldVal)
                    else -> fieldVal.toString()
                }
            sb.append(masked)
        }
        sb.append("}")
        // The assembled text also goes through redact, so unannotated values are still matched by
        // the patterns.
        return redact(sb.toString())
    }
}
