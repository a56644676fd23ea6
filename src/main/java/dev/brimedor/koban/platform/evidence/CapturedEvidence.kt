package dev.brimedor.koban.platform.evidence

import dev.brimedor.koban.domain.evidence.EvidenceSnapshot
import dev.brimedor.koban.domain.report.BlockPosition

/**
 * One moment's evidence: the snapshot plus the raw position, if any.
 */
data class CapturedEvidence(
    val snapshot: EvidenceSnapshot,
    val location: BlockPosition?,
)
