package coroutine.lambda

import java.io.Serializable
import kotlin.coroutines.Continuation

/* A suspending function's continuation; completion is the continuation it resumes when done, null for a lambda not yet called */
public abstract class ContinuationImpl(
    public val completion: Continuation<Any?>?
) : Continuation<Any?>, Serializable {
    public override fun toString(): String = "Continuation at ${javaClass.name}"
}
