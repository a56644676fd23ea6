package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.domain.report.PlayerRef
import java.time.Instant

/** The data needed to open a new report. */
data class NewReport(
    val category: String,
    val reported: PlayerRef,
    val server: String,
    val location: BlockPosition?,
    val at: Instant,
)
