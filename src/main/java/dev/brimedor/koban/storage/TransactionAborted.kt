package dev.brimedor.koban.storage

/**
 * Thrown to abort a transaction deliberately.
 */
open class TransactionAborted(message: String) : RuntimeException(message)
