package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.StaffRef
import java.time.Instant

/** Who has claimed a report and when. */
data class Claim(val by: StaffRef, val at: Instant)
