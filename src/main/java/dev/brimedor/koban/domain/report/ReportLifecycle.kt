/*
 * Decides how a report may move between statuses. `apply` sends each command to a private handler
 * by its type. Each handler checks the report's status and claim, and returns either `Rejected`
 * with a reason or `Applied` with before and after copies. Every `Applied` result goes through
 * `applied`, which sets `updatedAt`, sets `discordDirty` and raises the version by one. Nothing is
 * stored here; the caller supplies `now` and keeps the result.
 */
package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.Source

import java.time.Instant

object ReportLifecycle {
  fun apply(report: Report, command: ReportCommand, now: Instant): Transition = when (command) {
    is ReportCommand.Claim -> claim(report, command, now)
    is ReportCommand.Unclaim -> unclaim(report, command, now)
    is ReportCommand.Resolve ->
      close(report, command, ReportStatus.RESOLVED, command.outcome, Change.RESOLVED, now)
    is ReportCommand.Dismiss ->
      close(report, command, ReportStatus.DISMISSED, Outcome.NO_ACTION, Change.DISMISSED, now)
    is ReportCommand.Reopen -> reopen(report, now)
  }

  private fun claim(report: Report, command: ReportCommand.Claim, now: Instant): Transition {
    // Claiming needs a staff identity, so a command without one is rejected before the status is
    // even looked at.
    val staff = command.actor.staff ?: return Transition.Rejected(Rejection.NeedsIdentity)
    return when (report.status) {
      ReportStatus.OPEN ->
        applied(
          report,
          report.copy(status = ReportStatus.CLAIMED, claim = Claim(staff, now)),
          Change.CLAIMED,
          now,
        )

      ReportStatus.CLAIMED -> {
        // A `CLAIMED` report whose claim is null is rejected as `NotClaimed` rather than being
        // claimed again.
        val current = report.claim ?: return Transition.Rejected(Rejection.NotClaimed)
        when {
          current.by.sameAs(staff) -> Transition.Rejected(Rejection.AlreadyYours)
          // With override, a different staff member takes the claim over: the status stays
          // `CLAIMED`, but the holder and time are replaced.
          command.override ->
            applied(report, report.copy(claim = Claim(staff, now)), Change.TAKEN_OVER, now)
          else -> Transition.Rejected(Rejection.ClaimedByOther(current.by.name))
        }
      }

      ReportStatus.RESOLVED, ReportStatus.DISMISSED -> Transition.Rejected(Rejection.AlreadyClosed)
    }
  }

  private fun unclaim(report: Report, command: ReportCommand.Unclaim, now: Instant): Transition {
    val current = report.claim
    return when {
      report.status.isClosed -> Transition.Rejected(Rejection.AlreadyClosed)
      current == null -> Transition.Rejected(Rejection.NotClaimed)
      // Passes for a staff member who holds the claim or is overriding it, and for a console actor
      // without a staff identity.
      !command.mayActOn(current) ->
        Transition.Rejected(Rejection.ClaimedByOther(current.by.name))
      else -> applied(
        report,
        report.copy(status = ReportStatus.OPEN, claim = null),
        Change.UNCLAIMED,
        now,
      )
    }
  }

  private fun close(
    report: Report,
    command: ReportCommand,
    status: ReportStatus,
    outcome: Outcome,
    change: Change,
    now: Instant,
  ): Transition {
    if (report.status.isClosed) return Transition.Rejected(Rejection.AlreadyClosed)
    val claim = report.claim
    // An unclaimed open report can be closed by any actor; a claimed one only by an actor that
    // `mayActOn` allows.
    if (claim != null && !command.mayActOn(claim)) {
      return Transition.Rejected(Rejection.ClaimedByOther(claim.by.name))
    }
    // by is null when the actor has no staff identity; byName still records who closed it.
    val closure = Closure(
      outcome = outcome,
      by = command.actor.staff,
      byName = command.actor.displayName,
      at = now,
    )
    return applied(report, report.copy(status = status, claim = null, closure = closure), change, now)
  }

  /**
   * Reopening works only from `RESOLVED` or `DISMISSED`, and it clears both the claim and the
   * closure.
   */
  private fun reopen(report: Report, now: Instant): Transition = if (report.status.isActive) {
    Transition.Rejected(Rejection.NotClosed)
  } else {
    applied(report, report.copy(status = ReportStatus.OPEN, claim = null, closure = null), Change.REOPENED, now)
  }

  /** A staff member must hold the claim to act unless they are taking it over; console may always act. */
  private fun ReportCommand.mayActOn(claim: Claim): Boolean {
    val staff = actor.staff ?: return actor.source == Source.CONSOLE
    return override || claim.by.sameAs(staff)
  }

  /**
   * The version is taken from `before`, so version 4 becomes 5 whatever version `after` carries.
   */
  private fun applied(before: Report, after: Report, change: Change, now: Instant): Transition.Applied =
    Transition.Applied(
      before = before,
      after = after.copy(updatedAt = now, discordDirty = true, version = before.version + 1),
      change = change,
    )
}
