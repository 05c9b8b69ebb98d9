package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

internal abstract class RestrictedSuspendLambda(completion: Continuation<Any?>?) : RestrictedContinuationImpl(completion), FunctionBase<Any?> {

    override val arity: Int
        get() = 2

    /**
     * Restricted suspension allows only EmptyCoroutineContext. A completion carrying any other
     * context is rejected at construction.
     */
    init {
        if (completion != null && completion.context !== EmptyCoroutineContext) {
            throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
        }
    }

    override fun toString(): String {
        // With no completion, Reflection renders this as a lambda.
        return if (completion == null) Reflection.renderLambdaToString(this) else super.toString()
    }
}
