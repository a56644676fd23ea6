package dev.brimedor.koban.domain.report

/**
 * The result of interpreting a command against a report.
 */
sealed interface Transition {
  /**
   * before is the report as passed in; after has the bumped version.
   */
  data class Applied(val before: Report, val after: Report, val change: Change) : Transition
  data class Rejected(val reason: Rejection) : Transition
}
