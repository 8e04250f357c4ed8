package app.config

import android.util.Log

/**
 * Helpers for describing throwables and comparing objects deeply
 */

/**
 * Describes a throwable as its class name, its string form, and its cause with stack trace
 * @param e The throwable to describe
 * @return A list with the class name, the string form, and the cause with stack trace
 */
fun describeThrowable(e: Throwable): List<String> {
    // Android's Log.getStackTraceString returns an empty string when an UnknownHostException is in
    // the cause chain.
    return listOf(
        e.javaClass.simpleName,
        e.toString(),
        "Cause: ${e.cause}, Stacktrace: ${Log.getStackTraceString(e)}" // Gets stack trace as string
    )
}

/**
 * Performs a deep equality check between two objects that handles arrays correctly
 * This also compares arrays, lists and maps nested in each other by content.
 * 
 * @param a First object to compare
 * @param b Second object to compare
 * @return true if the objects are deeply equal, false otherwise
 */
fun deepEquals(a: Any?, b: Any?): Boolean {
    // Handle primitive array comparisons
    if (a is ByteArray && b is ByteArray) {
        // Only these four primitive array types are compared by content. Other primitive arrays,
        // or two different array types, fall through to == below.
        return a.contentEquals(b)
    }
    if (a is IntArray && b is IntArray) {
        return a.contentEquals(b)
    }
    if (a is LongArray && b is LongArray) {
        return a.contentEquals(b)
    }
    if (a is DoubleArray && b is DoubleArray) {
        return a.contentEquals(b)
    }
    
    // Handle object array comparisons element by element
    if (a is Array<*> && b is Array<*>) {
        if (a.size != b.size) return false
        
        // Elements are compared recursively, so nested arrays, lists and maps inside an array
        // compare by content.
        return a.indices.all { i -> deepEquals(a[i], b[i]) }
    }
    
    // Handle list comparisons
    if (a is List<*> && b is List<*>) {
        // A List and an Array with the same elements are not equal, because each kind is only
        // matched with its own.
        if (a.size != b.size) return false
        
        return a.indices.all { i -> deepEquals(a[i], b[i]) }
    }
    
    // Handle map comparisons
    if (a is Map<*, *> && b is Map<*, *>) {
        // Equal sizes plus every key of a found in b means both maps have the same keys. Keys
        // themselves are matched with regular equals.
        if (a.size != b.size) return false
        
        // containsKey tells a missing key apart from a key mapped to null.
        return a.entries.all { (key, value) -> 
            b.containsKey(key) && deepEquals(value, b[key])
        }
    }
    
    // For other objects, use regular equals
    return a == b
}
