package dev.brimedor.koban.domain.report

import java.time.Instant

/**
 * One player who filed a report, with the player's own details and feedback state for it.
 */
data class Reporter(
  val reportId: ReportId,
  val player: PlayerRef,
  val category: String,
  val details: String?,
  val reportedAt: Instant,
  val feedback: FeedbackState,
)
