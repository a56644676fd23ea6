package dev.brimedor.koban.service

import dev.brimedor.koban.storage.repo.AccountLink

/** The outcome of redeeming a link code. */
public sealed interface LinkResult {
    /** Linked; carries the new account link. */
    public data class Linked(val link: AccountLink) : LinkResult

    /** The code was not valid. */
    public data object InvalidCode : LinkResult
}
