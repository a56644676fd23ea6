package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.StaffRef
import java.time.Instant

/** How a report came to its closed outcome and who closed it. */
data class Closure(val outcome: Outcome, val by: StaffRef?, val byName: String, val at: Instant)
