package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class SuspendLambda(completion: Continuation<Any?>?) : ContinuationImpl(completion), FunctionBase<Any?> {

    override val arity: Int
        get() = 2

    override fun toString(): String {
        // With no completion, Reflection renders this as a lambda. Otherwise the continuation's
        // own toString is used.
        return if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
    }
}
