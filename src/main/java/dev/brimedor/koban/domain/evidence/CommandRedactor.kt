package dev.brimedor.koban.domain.evidence

/**
 * Decides whether a command may be written to the evidence store. Commands with an empty label or a
 * label on the deny list are never recorded.
 */
class CommandRedactor(extra: Collection<String> = emptyList()) {

    /**
     * Extra entries are normalised the same way as labels, so "/AuthMe:Reg" matches "reg". Entries
     * that normalise to empty are dropped.
     */
    val sensitive: Set<String> = ALWAYS_SENSITIVE + extra.map { normalise(it) }.filter { it.isNotEmpty() }

    /** True if it is permitted to record [commandLine]. False means redact / skip recording entirely. */
    fun mayRecord(commandLine: String): Boolean {
        // For example, "  //AuthMe:LOGIN pw" gives "login": one slash is stripped here, the second
        // in normalise, then the namespace and the case.
        val label = labelOf(commandLine)
        // A blank line or a bare "/" gives an empty label, which is refused rather than recorded.
        return label.isNotEmpty() && label !in sensitive
    }

    companion object {
        /**
         * The bare command token: lower-cased, leading slash stripped, any `prefix:` stripped, the
         * argument list dropped.
         */
        fun labelOf(commandLine: String): String = normalise(commandLine.trimStart().removePrefix("/").substringBefore(' '))

        /**
         * Only the text after the last colon is kept, so "a:b:login" still yields "login".
         */
        private fun normalise(label: String): String = label.trim().removePrefix("/").substringAfterLast(':').lowercase()

        /**
         * Commands that may carry a password or recovery credential as an argument and so are never
         * written to evidence.
         */
        val ALWAYS_SENSITIVE: Set<String> =
            setOf(
                "login",
                "l",
                "log",
                "logon",
                "register",
                "reg",
                "unregister",
                "unreg",
                "changepassword",
                "changepass",
                "changepw",
                "cp",
                "setpassword",
                "setpass",
                "password",
                "passwd",
                "pass",
                "premium",
                "cracked",
                "2fa",
                "totp",
                "otp",
                "email",
                "mail",
                "recovery",
                "auth",
                // auth plugin command labels
                "authme",
                "nlogin",
                "loginsecurity",
                "jpremium",
                "openlogin",
            )
    }
}
