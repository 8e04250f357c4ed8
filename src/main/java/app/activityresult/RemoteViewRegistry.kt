package app.activityresult

/** A copy of the call's users (uid to JoinUser) that the manager keeps in step when a field changes. */
class RemoteViewRegistry {
    val registry: MutableMap<Int, Any> = LinkedHashMap()
}
