/*
 * Checks which command lines CommandRedactor lets be recorded. Labels are compared after trimming,
 * lowercasing and dropping slashes and namespaces, both for the configured deny list and for each
 * line. /login, /l and /2fa are denied though not configured.
 */
package dev.brimedor.koban.domain.evidence

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandRedactorTest {
    @Test
    fun `labels are normalised before the deny list is checked`() {
        // /AuthMe:Reg becomes reg and Vault becomes vault; the colon and blank entries leave no
        // label.
        val redactor = CommandRedactor(listOf("/AuthMe:Reg", " Vault ", ":", "  "))
        // Namespaces are cut at the last colon, so a:b:login is login. Only the whole first word
        // counts, so /logins and a message mentioning login are recorded, while lines with no
        // label are not.
        val cases = mapOf(
            "/login secret" to false,
            "  //AuthMe:LOGIN pw" to false,
            "/a:b:login pw" to false,
            "/L pw" to false,
            "/2fa 123456" to false,
            "/" to false,
            "   " to false,
            "/vault open" to false,
            "/essentials:vault" to false,
            "/reg x" to false,
            "/spawn" to true,
            "/logins" to true,
            "/msg Bob login" to true,
        )
        for ((line, allowed) in cases) assertEquals(allowed, redactor.mayRecord(line), line)
        assertEquals(false, "" in redactor.sensitive)
        assertEquals("msg", CommandRedactor.labelOf(" /Essentials:MSG bob hi"))
    }
}
