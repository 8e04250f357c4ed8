package app.config

abstract class ValueDescriptor {
    abstract fun getValue(): Any
    
    abstract fun mapValue(mapper: (Any) -> Any, context: String): ValueDescriptor
    
    companion object {
        /**
         * Creates a human-readable description of a value with the specified name
         */
        fun describeValue(value: Any, valueName: String): String {
            // describeValue(5, "timeout") gives "timeout value: 5".
            return "$valueName value: $value"
        }
    }
}
