/*
 * Checks CombinedContext as a two-element context and a single ContextElement acting as its own
 * context: key lookup, fold order, minusKey, equality and plus. It also checks that a
 * SuspendLambda subclass prints its function type.
 */
package coroutine.context

import coroutine.lambda.SuspendLambda
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.*
import org.junit.Test

class CombinedContextTest {
    /**
     * Each element's companion object is also its key, so c[Name] looks up by that companion.
     */
    data class Name(val n: String) : ContextElement(Name) { companion object : CoroutineContext.Key<Name> }
    data class Id(val id: Int) : ContextElement(Id) { companion object : CoroutineContext.Key<Id> }
    /**
     * A key that no element carries, used to test misses and a minusKey that changes nothing.
     */
    object Other : CoroutineContext.Key<Name>

    @Test fun combinedContext() {
        val c = CombinedContext(Id(1), Name("a"))
        assertEquals(Name("a"), c[Name]); assertEquals(Id(1), c[Id]); assertNull(c[Other])
        /**
         * Both toString and fold list Name before Id, which is the reverse of the constructor
         * order.
         */
        assertEquals("[Name(n=a), Id(id=1)]", c.toString())
        assertEquals(listOf(Name("a"), Id(1)), c.fold(listOf<Any>()) { acc, e -> acc + e })
        /**
         * Removing one of two keys returns the remaining bare element rather than a chain, and
         * removing an absent key returns the same instance.
         */
        assertEquals(Id(1), c.minusKey(Name)); assertEquals(Name("a"), c.minusKey(Id)); assertSame(c, c.minusKey(Other))
        /**
         * Equality and hash ignore order: (Name, Id) equals (Id, Name).
         */
        assertEquals(CombinedContext(Name("a"), Id(1)), c); assertEquals(CombinedContext(Name("a"), Id(1)).hashCode(), c.hashCode())
        assertNotEquals(CombinedContext(Id(2), Name("a")), c)
        /**
         * Adding an element with a key already present replaces the old element: Name becomes "b"
         * and Id stays 1.
         */
        val plus = c + Name("b")
        assertEquals(Name("b"), plus[Name]); assertEquals(Id(1), plus[Id])

        val e = Name("x")
        assertSame(e, e[Name]); assertNull(e[Id]); assertSame(EmptyCoroutineContext, e.minusKey(Name)); assertSame(e, e.minusKey(Id))
        assertEquals(Id(2), (e + Id(2))[Id]); assertEquals(listOf(e), e.fold(listOf<Any>()) { acc, x -> acc + x })
    }

    /**
     * Fixes the context and makes resumeWith do nothing, so the test only exercises toString.
     */
    abstract class Lambda(completion: Continuation<Any?>?) : SuspendLambda(completion) {
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<Any?>) {}
    }

    @Test fun suspendLambdaText() {
        val lambda = object : Lambda(null), (String, Continuation<Unit>) -> Any? { override fun invoke(s: String, c: Continuation<Unit>): Any? = null }
        assertTrue(lambda.toString(), lambda.toString().startsWith("Function2<java.lang.String, kotlin.coroutines.Continuation<"))
    }
}
