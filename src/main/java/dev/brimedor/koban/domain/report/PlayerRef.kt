package dev.brimedor.koban.domain.report

import java.util.UUID

/**
 * A snapshot of a player as seen when an action happened.
 *
 * The name may go stale; identity is always the [uuid].
 */
data class PlayerRef(val uuid: UUID, val name: String)
