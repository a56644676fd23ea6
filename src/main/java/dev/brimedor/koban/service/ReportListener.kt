package dev.brimedor.koban.service

/**
 * In-process sink for [ReportChange]s.
 */
public fun interface ReportListener {
    /**
     * Suspending, so it can only be called from a coroutine or another suspend function.
     */
    public suspend fun onChange(change: ReportChange)
}
