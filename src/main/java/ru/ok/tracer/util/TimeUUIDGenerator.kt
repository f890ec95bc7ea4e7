/*
 * Makes version 1 UUIDs whose node is derived from a name. One name always gives the same node,
 * while the time and a random clock sequence per generator vary.
 */
package ru.ok.tracer.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

class TimeUUIDGenerator private constructor(private val node: Long) {
    private val clockSequence = SecureRandom().nextInt(0x4000).toLong()
    private var lastTicks = 0L

    // Version 1: 100 ns ticks since 1582-10-15, RFC 4122 variant; never the same tick twice.
    @Synchronized
    fun nextUUID(): UUID {
        // Calls within one millisecond repeat the ticks, so a later call takes lastTicks + 1;
        // ticks keep rising even if the clock steps back.
        val ticks = maxOf(System.currentTimeMillis() * 10_000 + GREGORIAN_OFFSET, lastTicks + 1)
        lastTicks = ticks
        // time_low goes on top, then time_mid, then the top 12 bits with version 1.
        val msb = (ticks shl 32) or ((ticks ushr 16) and 0xFFFF0000L) or ((ticks ushr 48) and 0x0FFF) or 0x1000
        val lsb = ((clockSequence or 0x8000) shl 48) or node
        return UUID(msb, lsb)
    }

    companion object {
        private const val GREGORIAN_OFFSET = 0x01B21DD213814000L

        // The node is the first 48 bits of the name's SHA-1, with the multicast bit set as RFC 4122 asks
        // of a node that is no MAC address.
        fun withNamedNode(name: String): TimeUUIDGenerator {
            val hash = MessageDigest.getInstance("SHA-1").digest(name.toByteArray())
            val node = (0 until 6).fold(0L) { acc, i -> (acc shl 8) or (hash[i].toLong() and 0xFF) }
            return TimeUUIDGenerator(node or 0x010000000000L)
        }
    }
}
