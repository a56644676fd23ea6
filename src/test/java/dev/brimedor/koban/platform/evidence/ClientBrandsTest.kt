/*
 * Checks that ClientBrands.decode reads a VarInt length and then that many UTF-8 bytes, cuts the
 * brand to 64 characters, and strips colour codes and surrounding whitespace. It gives null when
 * the length is missing, zero, longer than the data or malformed, or when nothing is left.
 */
package dev.brimedor.koban.platform.evidence

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ClientBrandsTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `decode reads a VarInt-prefixed brand and refuses broken payloads`() {
        val long = "f".repeat(134)
        // 0x86 0x01 is the VarInt 6 + 1 × 128 = 134, the string's length.
        val cases = listOf(
            bytes(6) + "fabric".toByteArray() to "fabric",
            bytes(6) + "fabricEXTRA".toByteArray() to "fabric",
            bytes(0x86, 0x01) + long.toByteArray() to long.take(64),
            bytes(10) + "\u00a7aFabric\n".toByteArray() to "Fabric",
            bytes(6) + " \u00e9t\u00e9".toByteArray() to "\u00e9t\u00e9",
            bytes(3) + "\u00a7a".toByteArray() to null,
            bytes(0) to null,
            bytes(7) + "fabric".toByteArray() to null,
            bytes() to null,
            bytes(0x80) to null,
            bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F) to null,
            bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x01) to null,
            bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x07) to null,
        )
        for ((payload, brand) in cases) assertEquals(brand, ClientBrands.decode(payload), payload.joinToString())
    }
}
