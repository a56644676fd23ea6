package dev.brimedor.koban.storage

import java.sql.Connection
import java.sql.SQLException
import java.util.concurrent.ThreadLocalRandom
import java.util.logging.Logger

import javax.sql.DataSource

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A JDBC data source bound to a dispatcher of limited parallelism, together with its
 * [dialect][Dialect]. [close] invokes [onClose].
 *
 * Blocking JDBC runs on [dispatcher]. Writes retry on failures the dialect reports as retryable;
 * reads run once, under autocommit.
 */
public class Database(
    private val dataSource: DataSource,
    public val dialect: Dialect,
    parallelism: Int,
    private val logger: Logger,
    private val onClose: () -> Unit = {},
) : AutoCloseable {

    public val dispatcher: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism(parallelism, "koban-db")

    /**
     * Runs a read-only [block] in a [Tx]. Suspends until [dispatcher] has a free slot.
     */
    public suspend fun <T> read(block: (Tx) -> T): T = withContext(dispatcher) { readBlocking(block) }

    /** Runs [block] in a transaction — retrying on the failures the dialect reports as retryable. */
    public suspend fun <T> write(block: (Tx) -> T): T = withContext(dispatcher) { writeBlocking(block) }

    /** Blocking [read]. */
    public fun <T> readBlocking(block: (Tx) -> T): T = dataSource.connection.use { connection ->
        connection.autoCommit = true
        // Autocommit is set explicitly rather than relying on the connection's prior state.
        block(Tx(connection, dialect))
    }

    /**
     * Blocking [write].
     */
    public fun <T> writeBlocking(block: (Tx) -> T): T {
        var attempt = 1
        while (true) {
            try {
                // Each attempt takes a fresh connection and reruns the whole block, so the block
                // must tolerate being run more than once.
                return dataSource.connection.use { connection -> inTransaction(connection, block) }
            } catch (cause: SQLException) {
                // Only SQLExceptions are ever retried; after MAX_ATTEMPTS tries the last one is
                // rethrown.
                if (attempt >= MAX_ATTEMPTS || !dialect.isRetryable(cause)) throw cause
                // Backoff doubles per retry, jittered into [ceiling, 2 * ceiling): the first retry
                // waits 15–29 ms, the fifth 240–479 ms.
                val ceiling = BASE_BACKOFF_MS * (1L shl (attempt - 1))
                // The sleep holds one of the dispatcher's slots for its whole duration.
                Thread.sleep(ceiling + ThreadLocalRandom.current().nextLong(ceiling))
                attempt++
            }
        }
    }

    private fun <T> inTransaction(connection: Connection, block: (Tx) -> T): T {
        connection.autoCommit = false
        try {
            val result = block(Tx(connection, dialect))
            connection.commit()
            return result
        } catch (cause: Throwable) {
            try {
                connection.rollback()
            } catch (rollbackFailure: SQLException) {
                // The original failure is rethrown; a failed rollback is attached to it.
                cause.addSuppressed(rollbackFailure)
            }
            // Throwable is caught so any failure, not only SQL errors, rolls back before
            // propagating unchanged.
            throw cause
        } finally {
            // Restore autocommit before the connection is closed.
            try {
                connection.autoCommit = true
            } catch (e: SQLException) {
                logger.fine { "Could not restore auto-commit: ${e.message}" }
            }
        }
    }

    override fun close(): Unit = onClose()

    public companion object {
        // Counts the first try, so a write is retried at most five times.
        public const val MAX_ATTEMPTS: Int = 6

        /**
         * Delay before the first retry; each further retry doubles it, plus a random jitter of up
         * to as much again.
         */
        private const val BASE_BACKOFF_MS: Long = 15
    }
}
