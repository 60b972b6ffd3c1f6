package coroutine.context

import common.ContextOps

public abstract class ContextElement(private val _key: Key<*>) : Element {
    public final override val key: Key<*> get() = _key

    public override operator fun <E : Element> get(key: Key<E>): E? =
        @Suppress("UNCHECKED_CAST")
        if (this.key == key) this as E else null

    public final override fun plus(context: CoroutineContext): CoroutineContext =
        ContextOps.plusContext(this, context)

    public override fun minusKey(key: Key<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this

    public final override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(initial, this)
}
