package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.report.PlayerRef
import java.time.Instant

/** A Minecraft ↔ Discord pairing. */
data class AccountLink(
    val minecraft: PlayerRef,
    val discord: Long,
    val linkedAt: Instant,
)
