/*
 * Checks ReportLifecycle.apply, which takes a report, a command and the current time. It returns
 * either Applied, with the before and after report and the kind of change, or Rejected with a
 * reason. The table test covers who may claim, unclaim, resolve, dismiss and reopen in each
 * status. The second test checks the fields an applied change writes.
 */
package dev.brimedor.koban.domain.report

import dev.brimedor.koban.domain.actor.Actor
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReportLifecycleTest {
    private val t0 = Instant.parse("2025-01-01T12:00:00Z")
    private val now = t0.plusSeconds(60)
    private val alice = Actor.player(UUID.randomUUID(), "Alice")
    private val bob = Actor.player(UUID.randomUUID(), "Bob")
    private val api = Actor.api("Other")

    /**
     * Version 4 and timestamps at t0; the holder's staff identity claims at t0, and only closed
     * statuses get a closure.
     */
    private fun report(status: ReportStatus, holder: Actor? = null) = Report(
        ReportId(1), status, "spam", PlayerRef(UUID.randomUUID(), "Target"), "survival", null, 1, t0, t0, t0,
        holder?.let { Claim(it.staff!!, t0) },
        if (status.isClosed) Closure(Outcome.NO_ACTION, null, "Console", t0) else null,
        null, false, 4,
    )

    @Test
    fun `each command is applied or rejected by status, claim holder and actor`() {
        val open = report(ReportStatus.OPEN)
        val claimed = report(ReportStatus.CLAIMED, alice)
        val resolved = report(ReportStatus.RESOLVED)
        // The console is refused for lacking an identity even on a closed report, and holders are
        // matched by Minecraft id, not name, so a renamed Alice is AlreadyYours. Only the holder
        // or the console may unclaim. Resolving needs the holder or override, even for an api
        // actor, while a dismiss by the console or api ignores the claim. Only closed reports
        // reopen.
        val cases = listOf(
            Triple(resolved, ReportCommand.Claim(Actor.CONSOLE), Rejection.NeedsIdentity),
            Triple(open, ReportCommand.Claim(bob), Change.CLAIMED),
            Triple(claimed, ReportCommand.Claim(Actor.player(alice.staff!!.minecraft!!, "Renamed")), Rejection.AlreadyYours),
            Triple(claimed, ReportCommand.Claim(bob), Rejection.ClaimedByOther("Alice")),
            Triple(claimed, ReportCommand.Claim(bob, override = true), Change.TAKEN_OVER),
            Triple(resolved, ReportCommand.Claim(bob), Rejection.AlreadyClosed),
            Triple(resolved, ReportCommand.Unclaim(alice), Rejection.AlreadyClosed),
            Triple(open, ReportCommand.Unclaim(alice), Rejection.NotClaimed),
            Triple(claimed, ReportCommand.Unclaim(bob), Rejection.ClaimedByOther("Alice")),
            Triple(claimed, ReportCommand.Unclaim(Actor.CONSOLE), Change.UNCLAIMED),
            Triple(claimed, ReportCommand.Resolve(bob, Outcome.ACTION_TAKEN), Rejection.ClaimedByOther("Alice")),
            Triple(claimed, ReportCommand.Resolve(api, Outcome.ACTION_TAKEN), Rejection.ClaimedByOther("Alice")),
            Triple(claimed, ReportCommand.Resolve(bob, Outcome.ACTION_TAKEN, override = true), Change.RESOLVED),
            Triple(claimed, ReportCommand.Dismiss(Actor.CONSOLE), Change.DISMISSED),
            Triple(open, ReportCommand.Dismiss(api), Change.DISMISSED),
            Triple(resolved, ReportCommand.Dismiss(Actor.CONSOLE), Rejection.AlreadyClosed),
            Triple(open, ReportCommand.Reopen(alice), Rejection.NotClosed),
            Triple(claimed, ReportCommand.Reopen(alice), Rejection.NotClosed),
            Triple(resolved, ReportCommand.Reopen(api), Change.REOPENED),
        )
        for ((before, command, expected) in cases) {
            val result = ReportLifecycle.apply(before, command, now)
            // Flattens either result to one value so changes and rejections share the expected
            // column.
            val actual = if (result is Transition.Applied) result.change else (result as Transition.Rejected).reason
            assertEquals(expected, actual, "$command on ${before.status}")
        }
    }

    @Test
    fun `an applied change sets status, claim and closure and bumps the version`() {
        fun applied(before: Report, command: ReportCommand) =
            ReportLifecycle.apply(before, command, now) as Transition.Applied
        val claimed = report(ReportStatus.CLAIMED, alice)

        val takeOver = applied(claimed, ReportCommand.Claim(bob, override = true))
        assertEquals(claimed, takeOver.before)
        assertEquals(ReportStatus.CLAIMED, takeOver.after.status)
        assertEquals(Claim(bob.staff!!, now), takeOver.after.claim)
        // The version goes from 4 to 5, the report is marked dirty for Discord, and updatedAt
        // moves to now.
        assertEquals(listOf(5, true, now), listOf(takeOver.after.version, takeOver.after.discordDirty, takeOver.after.updatedAt))

        val resolved = applied(claimed, ReportCommand.Resolve(alice, Outcome.ACTION_TAKEN)).after
        assertEquals(ReportStatus.RESOLVED, resolved.status)
        assertEquals(null, resolved.claim)
        // Resolving clears the claim and records outcome, staff identity, display name and time.
        assertEquals(Closure(Outcome.ACTION_TAKEN, alice.staff, "Alice", now), resolved.closure)

        val dismissed = applied(report(ReportStatus.OPEN), ReportCommand.Dismiss(api)).after
        // An api actor has no staff identity, so only its name Other is recorded, with outcome
        // NO_ACTION for a dismissal.
        assertEquals(Closure(Outcome.NO_ACTION, null, "Other", now), dismissed.closure)

        val reopened = applied(resolved, ReportCommand.Reopen(bob)).after
        // Reopening clears claim and closure; the version is 6 because resolved already stood at
        // 5.
        assertEquals(listOf(ReportStatus.OPEN, null, null, 6), listOf(reopened.status, reopened.claim, reopened.closure, reopened.version))

        // Unclaiming returns the report to OPEN.
        assertEquals(ReportStatus.OPEN, applied(claimed, ReportCommand.Unclaim(alice)).after.status)
    }
}
