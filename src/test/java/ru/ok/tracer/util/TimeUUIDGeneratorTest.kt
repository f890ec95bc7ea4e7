/*
 * Checks uniqueness over 1000 calls, version 1 and variant 2, a node set by the name alone, and a
 * timestamp near now.
 */
package ru.ok.tracer.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class TimeUUIDGeneratorTest {

    @Test
    fun timeBasedWithNodeFromNameAndNoRepeats() {
        val generator = TimeUUIDGenerator.withNamedNode(":app:release")
        val uuids = List(1000) { generator.nextUUID() }
        assertEquals(1000, uuids.toSet().size)
        assertEquals(setOf(1 to 2), uuids.map { it.version() to it.variant() }.toSet())
        assertEquals(uuids[0].node(), TimeUUIDGenerator.withNamedNode(":app:release").nextUUID().node())
        assertNotEquals(uuids[0].node(), TimeUUIDGenerator.withNamedNode(":app:debug").nextUUID().node())
        // Subtracting the same offset as GREGORIAN_OFFSET and dividing the 100 ns ticks by 1e7
        // gives Unix seconds, allowed to be 2 s off.
        assertEquals(System.currentTimeMillis() / 1000.0, (uuids[0].timestamp() - 0x01B21DD213814000L) / 1e7, 2.0)
    }
}
