package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

internal abstract class ContinuationImpl(completion: Continuation<Any?>?) : BaseContinuationImpl(completion) {
    private val _context: CoroutineContext? = completion?.context
    @Transient
    private var intercepted: Continuation<Any?>? = null

    override val context: CoroutineContext
        get() = _context!!

    fun intercepted(): Continuation<Any?> {
        // Interception runs once and is cached. With no interceptor in the context, the
        // continuation is itself.
        return intercepted ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
            .also { intercepted = it }
    }

    override fun releaseIntercepted() {
        val cont = intercepted
        // Only a wrapper made by the interceptor is released. The continuation never releases
        // itself.
        if (cont != null && cont !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(cont)
        }
        this.intercepted = CompletedContinuation
    }
}
