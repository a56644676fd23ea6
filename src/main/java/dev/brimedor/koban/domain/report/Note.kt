package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.actor.StaffRef
import java.time.Instant

/** A note attached to a report, optionally mirrored as a Discord message. */
data class Note(
    val id: Long,
    val reportId: ReportId,
    val source: Source,
    val author: StaffRef?,
    val authorName: String,
    val body: String,
    val discordMessageId: Long?,
    val createdAt: Instant,
)
