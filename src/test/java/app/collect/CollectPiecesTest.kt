/*
 * Unit tests for small value types: a byte-array wrapper, an optional, a supplier, a reversible
 * ordering, a one-element immutable set and a family of CBOR values. Each test builds instances
 * directly and checks equality, hash codes, text form and ordering, including the exact hash
 * formulas. The CBOR tests also check the text rendering of nested maps and the depth limit
 * enforced when a map is built.
 */
package app.collect

import org.junit.Assert.*
import org.junit.Test
import values.ValueHolder

class CollectPiecesTest {
    @Test fun byteArrayHash() {
        val h = ByteArrayHash(byteArrayOf(1, 2, 3, 4, 5))
        // The hash is the first four bytes read little-endian, so 1,2,3,4,5 gives 0x04030201 and
        // the fifth byte is ignored. A two-byte array fills only the low half, giving 0x0201.
        assertEquals(0x04030201, h.hashCode()); assertEquals(0x0201, ByteArrayHash(byteArrayOf(1, 2)).hashCode())
        assertEquals("a50f", ByteArrayHash(byteArrayOf(0xA5.toByte(), 0x0f)).toString())
        assertEquals(h, ByteArrayHash(byteArrayOf(1, 2, 3, 4, 5)))
        // Equality compares the whole content, so a different last byte or a shorter array both
        // differ even though the first four bytes, and so the hash, match.
        assertNotEquals(h, ByteArrayHash(byteArrayOf(1, 2, 3, 4, 6))); assertNotEquals(h, ByteArrayHash(byteArrayOf(1, 2, 3, 4)))
    }

    @Test fun optionalSupplierAndOrdering() {
        val v = object : ValueHolder { override fun toString() = "v" }
        val o = PresentOptional(v)
        assertTrue(o.isPresent); assertEquals(PresentOptional(v), o)
        // The optional's hash is the wrapped value's hash plus the constant 1502476572. Its text
        // wraps the value's toString.
        assertEquals("Optional.of(v)", o.toString()); assertEquals(v.hashCode() + 1502476572, o.hashCode())
        val sup = SerializableSupplier("a")
        assertEquals(SerializableSupplier("a"), sup)
        // The supplier's hash is 31 plus the held value's hash, and two suppliers of equal values
        // are equal.
        assertEquals("Suppliers.ofInstance(a)", sup.toString()); assertEquals(31 + "a".hashCode(), sup.hashCode())
        val fwd = object : Ordering(0) {
            // Returning Int.MIN_VALUE for "less" makes sure the reverse ordering does not simply
            // negate the result, because -Int.MIN_VALUE overflows back to Int.MIN_VALUE and would
            // still read as "less".
            override fun compare(a: Any?, b: Any?) = if (a == b) 0 else if ((a as Int) < (b as Int)) Int.MIN_VALUE else 1
            override fun toString() = "natural"
        }
        val rev = fwd.reverse()
        // Reversing twice returns the very same forward instance rather than wrapping it again.
        assertTrue(rev is ReverseOrdering); assertSame(fwd, rev.reverse()); assertEquals(ReverseOrdering(fwd), rev)
        assertTrue(rev.compare(1, 2) > 0); assertEquals(listOf(3, 2, 1), listOf(2, 3, 1).sortedWith(rev))
        // The reverse ordering's hash is the negated hash of the ordering it wraps, and its text
        // appends ".reverse()".
        assertEquals("natural.reverse()", rev.toString()); assertEquals(-fwd.hashCode(), rev.hashCode())
    }

    @Test fun immutableSetsAndIterators() {
        val s = SingletonImmutableSet("x")
        // The singleton set must match the standard library set in both equals and hashCode, so it
        // can be mixed with ordinary sets.
        assertEquals(s, setOf("x")); assertEquals(setOf("x").hashCode(), s.hashCode())
        assertTrue(s.contains("x") && !s.contains("y")); assertEquals("[x]", s.toString())
        assertEquals(listOf("x"), s.asList())
        // copyIntoArray writes from index 0 and returns the next free index, 1 for a single
        // element.
        val dst = arrayOfNulls<Any>(2); assertEquals(1, s.copyIntoArray(dst)); assertEquals("x", dst[0])
        val it = s.iterator()
        assertEquals("x", it.next()); assertFalse(it.hasNext())
        // The iterator is read-only, and a second next() after the only element throws instead of
        // repeating it.
        assertThrows(UnsupportedOperationException::class.java) { (it as MutableIterator<*>).remove() }
        assertThrows(NoSuchElementException::class.java) { it.next() }
        assertEquals(emptySet<Any>(), EmptyHolder.EMPTY)
        assertEquals(7, ProfileInstallerAdapter(7).kind)
    }

    /**
     * Wraps a plain Kotlin map of CBOR keys and values into a CBOR map value, so tests can build
     * nested maps inline.
     */
    private fun map(vararg e: Pair<CborValue, CborValue>) = CborMap(CborMapValue(mapOf(*e)))

    @Test fun cborTypesOrderEqualityAndText() {
        // These are the CBOR major types: 0 for a non-negative integer, 1 for a negative one, 3
        // for text and 5 for a map.
        assertEquals(listOf(0, 1, 3, 5), listOf(CborInteger(3).majorType, CborInteger(-1).majorType, CborString("").majorType, map().majorType))
        // The major type is the top three bits of the initial byte, so 0xA0 (binary 101 00000)
        // gives 5.
        assertEquals(5, CborValue.majorTypeOf(0xA0.toByte()))
        assertTrue(CborInteger(-1).compareTo(CborInteger(-5)) < 0 && CborInteger(7).compareTo(CborInteger(3)) > 0)
        // Values of a lower major type sort first, and text sorts shorter first, so "b" comes
        // before "aa" even though "aa" is alphabetically smaller.
        assertTrue(CborInteger(-9).compareTo(CborString("")) < 0 && CborString("b").compareTo(CborString("aa")) < 0)
        assertTrue(map().compareTo(map(CborInteger(1) to CborInteger(1))) < 0)
        assertEquals(CborInteger(3), CborInteger(3)); assertEquals(CborInteger(3).hashCode(), CborInteger(3).hashCode())
        val inner = map(CborString("k") to CborInteger(-4))
        val outer = map(CborInteger(2) to inner, CborInteger(1) to CborString("v"))
        // Map equality ignores insertion order.
        assertEquals(map(CborInteger(1) to CborString("v"), CborInteger(2) to inner), outer)
        // The text form lists keys in sorted order (1 before 2), puts each entry on its own line
        // indented two spaces per nesting level, quotes strings, and writes an empty map as "{}".
        assertEquals("{\n  1: \"v\",\n  2: {\n    \"k\": -4\n  }\n}", outer.toString())
        assertEquals("{}", map().toString())
        // Depth counts map nesting levels: outer holds inner, so 2.
        assertEquals(2, outer.depth)
    }

    @Test fun cborMapDepthIsCappedAtEight() {
        var m = map()
        // An empty map has depth 1, and each of the seven wraps adds one, reaching 8.
        repeat(7) { m = map(CborInteger(0) to m) }
        assertEquals(8, m.depth)
        // Using the depth-8 map as a key would give a depth of 9, so construction itself throws.
        val e = assertThrows(CborLimitException::class.java) { map(m to CborInteger(0)) }
        assertEquals("Exceeded cutoff limit for max depth of cbor value", e.message)
    }
}
