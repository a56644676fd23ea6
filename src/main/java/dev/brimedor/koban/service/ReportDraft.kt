package dev.brimedor.koban.service

import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.report.BlockPosition
import dev.brimedor.koban.domain.report.PlayerRef

/**
 * Everything needed to file a new report.
 */
public data class ReportDraft(
    val reporter: PlayerRef,
    val reported: PlayerRef,
    val category: String,
    val details: String?,
    val location: BlockPosition?,
    val evidence: EvidenceSnapshot?,
    val bypassCooldown: Boolean = false,
    val bypassLimit: Boolean = false,
)
