package app.config

object CoroutineContextUtils {

    /**
     * Returns the element if its key matches the given [key], else null
     */
    fun get(element: Pb.f_2, key: Pb.g_2): Pb.f_2? {
        return if (element.key == key) element else null
    }

    /**
     * Returns the empty context if the element's key matches the given [key], else the element
     */
    fun minusKey(element: Pb.f_2, key: Pb.g_2): Pb.h_2 {
        // Removing the element's own key leaves the empty context.
        return if (element.key == key) Pb.i_2.a else element
    }

    /**
     * Combines the element with the given [context]
     */
    fun plus(element: Pb.f_2, context: Pb.h_2): Pb.h_2 {
        // Adding an element to the empty context returns the element itself.
        return if (context === Pb.i_2.a) {
            element
        } else {
            // Otherwise the context is folded starting from the element.
            context.fold(element, O7.f_2(3)) as Pb.h_2
        }
    }
}
