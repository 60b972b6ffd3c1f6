package app.collect

import org.junit.Assert.*
import org.junit.Test

class CborValuesTest {
    private fun map(vararg e: Pair<CborValue, CborValue>) = CborMap(CborMapValue(mapOf(*e)))

    @Test fun typesOrderEqualityAndText() {
        assertEquals(listOf(0, 1, 3, 5), listOf(CborInteger(3).majorType, CborInteger(-1).majorType, CborString("").majorType, map().majorType))
        assertEquals(5, CborValue.majorTypeOf(0xA0.toByte()))
        assertTrue(CborInteger(-1).compareTo(CborInteger(-5)) < 0 && CborInteger(7).compareTo(CborInteger(3)) > 0)
        assertTrue(CborInteger(-9).compareTo(CborString("")) < 0 && CborString("b").compareTo(CborString("aa")) < 0)
        assertTrue(map().compareTo(map(CborInteger(1) to CborInteger(1))) < 0)
        assertEquals(CborInteger(3), CborInteger(3)); assertEquals(CborInteger(3).hashCode(), CborInteger(3).hashCode())
        assertNotEquals(CborString("3") as Any, CborInteger(3))
        val inner = map(CborString("k") to CborInteger(-4))
        val outer = map(CborInteger(2) to inner, CborInteger(1) to CborString("v"))
        assertEquals(map(CborInteger(1) to CborString("v"), CborInteger(2) to inner), outer)
        assertEquals("{\n  1: \"v\",\n  2: {\n    \"k\": -4\n  }\n}", outer.toString())
        assertEquals("{}", map().toString())
        assertEquals(2, outer.depth)
    }

    @Test fun depthIsCappedAtEight() {
        var m = map()
        repeat(7) { m = map(CborInteger(0) to m) }
        assertEquals(8, m.depth)
        val e = assertThrows(CborLimitException::class.java) { map(m to CborInteger(0)) }
        assertEquals("Exceeded cutoff limit for max depth of cbor value", e.message)
    }
}
