/*
 * Checks account linking end to end. /koban link shows a code, and redeeming it as the Discord
 * side does links the account; the same code can't be used again. A linked player sees the link
 * and gets a new code, and /koban unlink removes the link. Link and unlink each leave an audit
 * entry with no report id.
 */
package dev.brimedor.koban.jobs

import dev.brimedor.koban.ServerTest
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.service.LinkResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LinkTest : ServerTest() {

    @Test
    fun `a code from koban link redeemed on Discord links the account until unlink`() {
        run("join Alice op")
        assertTrue("isn't linked" in reply("Alice /koban unlink"))
        assertTrue("Only players" in reply("console koban link"))

        val first = reply("Alice /koban link")
        // The code is the word after "the code" in the reply.
        val code = Regex("the code (\\w+)").find(first)!!.groupValues[1]
        assertTrue("You are linked" !in first) { first }
        // As Discord's /link does (discord/Interactions.kt).
        val linked = runBlocking { core.links.redeem(code, 42L, "alice_dc") }
        assertEquals("Alice", (linked as LinkResult.Linked).link.minecraft.name)
        // A second redeem of the same code, by another Discord id, is refused as an invalid code.
        assertEquals(LinkResult.InvalidCode, runBlocking { core.links.redeem(code, 43L, "mallory") })

        val again = reply("Alice /koban link")
        assertTrue("You are linked to 42 on Discord" in again) { again }
        // Asking again while linked gives a different code.
        assertTrue(Regex("the code (\\w+)").find(again)!!.groupValues[1] != code) { again }
        assertTrue("Your Discord account is unlinked" in reply("Alice /koban unlink"))
        assertTrue("isn't linked" in reply("Alice /koban unlink"))

        // Account entries carry no report id, and the Discord id sits in their detail map as text.
        val trail = runBlocking { core.audit.recent(10) }.filter { it.reportId == null }.map { it.action to it.detail["discord"] }
        assertEquals(setOf(AuditAction.ACCOUNT_LINKED to "42", AuditAction.ACCOUNT_UNLINKED to "42"), trail.toSet())
    }
}
