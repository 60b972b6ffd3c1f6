package coroutine.lambda

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase

public abstract class SuspendLambda(
    completion: Continuation<Any?>?
) : ContinuationImpl(completion), FunctionBase<Any?> {
    public final override val arity: Int = 2

    public final override fun toString(): String =
        if (completion == null) {
            // this is lambda: render it from its function interface
            val name = javaClass.genericInterfaces[0].toString()
            if (name.startsWith("kotlin.jvm.functions.")) name.substring(21) else name
        } else super.toString() // this is continuation
}
