/*
 * A continuation that reports completion states to its delegate, converting each state with
 * pc.c0_2.a before handing it over.
 */
package coroutine.internal

import kotlin.coroutines.CoroutineContext

open class ResumeContinuation<T>(
    context: CoroutineContext,
    @JvmField val delegate: r9.c_2<T>,
) : pc.a_2<T>(context, true, true), s9.c_2 {

    // Hands the completion state on to the delegate.
    override fun L0(state: Any?) {
        delegate.f(pc.c0_2.a(state, delegate))
    }

    final override fun c0(): Boolean = true

    final override fun e(): s9.c_2? = delegate as? s9.c_2

    override fun o(state: Any?) {
        // Uses the same state conversion as L0, but passes the result to uc.j_2.c with a wrapped
        // form of the delegate instead of to the delegate directly.
        uc.j_2.c(kotlin.coroutines.intrinsics.a_2.c(delegate), pc.c0_2.a(state, delegate), null, 2, null)
    }
}
