/*
 * Base for a context element that is itself a one-element context under the key it was constructed
 * with. get returns the element only for that key, minusKey of that key yields
 * EmptyCoroutineContext, and fold applies the operation to the element once.
 */
package coroutine.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

public abstract class ContextElement(private val _key: Key<*>) : Element {
    public final override val key: Key<*> get() = _key

    public override operator fun <E : Element> get(key: Key<E>): E? =
        @Suppress("UNCHECKED_CAST")
        if (this.key == key) this as E else null

    public final override fun plus(context: CoroutineContext): CoroutineContext =
        super.plus(context)

    public override fun minusKey(key: Key<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this

    public final override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(initial, this)
}
