package app.reflect

import java.lang.reflect.Method

/**
 * Reflection handle for Throwable's addSuppressed method.
 */
object SuppressedMethods {
    /**
     * Null when Throwable has no public addSuppressed(Throwable); callers must check before
     * invoking.
     */
    @JvmField
    val addSuppressed: Method? = Throwable::class.java.methods.firstOrNull {
        if (it.name != "addSuppressed") return@firstOrNull false
        val parameterTypes = it.parameterTypes
        parameterTypes.size == 1 && parameterTypes[0] == Throwable::class.java
    }

    init {
        // getSuppressed is looked up, but the result is not kept.
        Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
