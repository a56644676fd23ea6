/*
 * Defines a sealed set of commands an actor can issue on a report, so a when over them can cover
 * every case; only Resolve carries extra data, an Outcome.
 */
package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.Actor

sealed interface ReportCommand {
    val actor: Actor

    /**
     * Every command defaults this to false.
     */
    val override: Boolean

    data class Claim(override val actor: Actor, override val override: Boolean = false) : ReportCommand

    data class Unclaim(override val actor: Actor, override val override: Boolean = false) : ReportCommand

    data class Resolve(override val actor: Actor, val outcome: Outcome, override val override: Boolean = false) :
        ReportCommand

    data class Dismiss(override val actor: Actor, override val override: Boolean = false) : ReportCommand

    data class Reopen(override val actor: Actor, override val override: Boolean = false) : ReportCommand
}
