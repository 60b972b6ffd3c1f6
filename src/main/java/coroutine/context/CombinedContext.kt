/*
 * Implements a coroutine context as a left-leaning chain: each node holds one element plus a left
 * context, and equals treats the innermost left as a lone Element. Lookups walk from the newest
 * element leftwards, while fold visits elements oldest first. minusKey rebuilds only the nodes in
 * front of the removed element and returns the same instance when the key is absent. Equality
 * compares sizes, then looks up every element in the other chain, so element order does not
 * matter.
 */
package coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

public class CombinedContext(
    val element: Element,
    val left: CoroutineContext
) : CoroutineContext, Serializable {
    public override operator fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // The walk starts at the newest node, so when several nodes match, the rightmost match
            // wins.
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    /**
     * Recursing into left first makes operation see elements in insertion order, oldest first.
     */
    public override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)

    public override fun minusKey(key: Key<*>): CoroutineContext {
        // If this node's element has the key, dropping the node means returning left as it is.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Identity checks keep an unchanged chain shared and collapse a one-element remainder
            // into the bare element.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    public override fun plus(context: CoroutineContext): CoroutineContext =
        super.plus(context)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false
        // Both chains must hold the same number of elements
        var otherSize = 2
        var otherCur: CombinedContext = other
        while (true) {
            otherCur = otherCur.left as? CombinedContext ?: break
            otherSize++
        }
        var thisSize = 2
        var thisCur: CombinedContext = this
        while (true) {
            thisCur = thisCur.left as? CombinedContext ?: break
            thisSize++
        }
        if (otherSize != thisSize) return false
        // Every element of this context must be found in the other one
        var cur: CombinedContext = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next !is CombinedContext) {
                next as Element
                return other[next.key] == next
            }
            cur = next
        }
    }

    /**
     * A recursive sum of element hashes ignores order, matching the order-free equals.
     */
    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    /**
     * Renders elements oldest first, comma-separated, inside brackets.
     */
    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
