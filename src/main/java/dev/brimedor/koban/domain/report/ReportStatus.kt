/*
 * `OPEN` and `CLAIMED` are active, while `RESOLVED` and `DISMISSED` are closed; `isClosed` negates
 * `isActive`, and the companion sets repeat that split.
 */
package dev.brimedor.koban.domain.report

/** Where a report stands in its lifecycle. */
enum class ReportStatus {
  OPEN,
  CLAIMED,
  RESOLVED,
  DISMISSED,
  ;

  val isActive: Boolean get() = this == OPEN || this == CLAIMED
  val isClosed: Boolean get() = !isActive

  companion object {
    val ACTIVE: Set<ReportStatus> = setOf(OPEN, CLAIMED)
    val CLOSED: Set<ReportStatus> = setOf(RESOLVED, DISMISSED)
  }
}
