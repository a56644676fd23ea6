/*
 * Turns staff commands into calls on the report service and speaks each result back to the sender.
 * Every action first builds an Actor from the sender. Most transitions also pass mayOverride,
 * which decides whether a claim held by someone else may be broken. Each transition then hands the
 * service's result to tell and returns it unchanged, so callers can still branch on it. Teleport
 * skips the service, moves the player itself and records an audit entry only when the move
 * succeeds.
 */
package dev.brimedor.koban.game

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.command.Permissions
import dev.brimedor.koban.domain.actor.Actor
import dev.brimedor.koban.domain.audit.AuditAction
import dev.brimedor.koban.domain.report.Change
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.domain.report.Rejection
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.platform.Messenger.Companion.tag
import dev.brimedor.koban.service.NoteResult
import dev.brimedor.koban.service.TransitionResult
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * The ways a staff member can act on a report, each reporting its result back
 * to the sender.
 */
class StaffActions(private val core: KobanCore) {

  /**
   * These custom getters read through core on every access instead of being captured at
   * construction, so they always reflect what core holds at call time.
   */
  private val messenger get() = core.messenger
  private val reports get() = core.reports

  // — identity ————————————————————————————————————————————————————————————————

  /**
   * The [Actor] behind [sender]: the console, or a player together with the
   * Discord account linked to them, if any.
   */
  suspend fun actor(sender: CommandSender): Actor = when (sender) {
    is Player -> Actor.player(
      uuid = sender.uniqueId,
      name = sender.name,
      discord = core.links.byMinecraft(sender.uniqueId)?.discord,
    )
    else -> Actor.CONSOLE
  }

  /**
   * Whether this sender may break a claim held by someone else. The console
   * always may.
   */
  private fun mayOverride(sender: CommandSender): Boolean =
    sender !is Player || sender.hasPermission(Permissions.OVERRIDE)

  // — transitions —————————————————————————————————————————————————————————————

  /**
   * Claims the report, or releases it when the sender already holds the claim.
   */
  suspend fun toggleClaim(sender: CommandSender, id: ReportId): TransitionResult {
    val actor = actor(sender)
    // A missing report is reported here and returns early, so the service is never asked to change
    // a report that does not exist.
    val report = reports.find(id) ?: return TransitionResult.NotFound.also { notFound(sender, id) }
    val staff = actor.staff
    // This is false when the actor has no staff identity or the report is unclaimed, so such
    // senders always take the claim path.
    val mine = staff != null && report.claim?.by?.sameAs(staff) == true
    val result =
      if (mine) reports.unclaim(id, actor) else reports.claim(id, actor, mayOverride(sender))
    // Rejections and other failures are told too, so the sender always hears why nothing changed.
    tell(sender, id, result)
    return result
  }

  /**
   * Unlike toggleClaim, this always attempts a claim, even when the sender already holds it, and
   * leaves the outcome to the service.
   */
  suspend fun claim(sender: CommandSender, id: ReportId): TransitionResult {
    val actor = actor(sender)
    return reports.claim(id, actor, mayOverride(sender)).also { tell(sender, id, it) }
  }

  suspend fun unclaim(sender: CommandSender, id: ReportId): TransitionResult {
    val actor = actor(sender)
    return reports.unclaim(id, actor, mayOverride(sender)).also { tell(sender, id, it) }
  }

  suspend fun resolve(
    sender: CommandSender,
    id: ReportId,
    outcome: Outcome,
    note: String?,
  ): TransitionResult {
    val actor = actor(sender)
    return reports.resolve(id, actor, outcome, note, mayOverride(sender)).also { tell(sender, id, it) }
  }

  suspend fun dismiss(sender: CommandSender, id: ReportId, note: String?): TransitionResult {
    val actor = actor(sender)
    return reports.dismiss(id, actor, note, mayOverride(sender)).also { tell(sender, id, it) }
  }

  /**
   * Reopen passes no override flag, so the service decides it from the actor alone.
   */
  suspend fun reopen(sender: CommandSender, id: ReportId): TransitionResult {
    val actor = actor(sender)
    return reports.reopen(id, actor).also { tell(sender, id, it) }
  }

  suspend fun note(sender: CommandSender, id: ReportId, text: String): NoteResult {
    val actor = actor(sender)
    val result = reports.addNote(id, actor, text)
    // The when runs only for its messages. The trailing let discards its Unit and returns the
    // service's result untouched.
    return when (result) {
      is NoteResult.Added ->
        messenger.send(sender, "staff.note-added", tag("id", id))

      // A duplicate note is dropped silently, and the sender gets no message.
      NoteResult.Duplicate -> Unit

      NoteResult.Empty ->
        messenger.send(sender, "staff.note-empty")

      NoteResult.NotFound ->
        notFound(sender, id)
    }.let { result }
  }

  // — teleport ————————————————————————————————————————————————————————————————

  /**
   * Teleport the staff member to the reported location, keeping the direction
   * they were looking, and record that they did in the audit log.
   *
   * Returns false when the report has no usable location or the teleport fails.
   */
  suspend fun teleport(player: Player, report: Report): Boolean {
    val at = report.location
    // The world is looked up from the stored location. A world that is not loaded yields null,
    // which takes the same no-location path as a missing location.
    val world = at?.let { Bukkit.getWorld(it.world) }
    if (at == null || world == null) {
      messenger.send(player, "staff.no-location", tag("id", report.id))
      return false
    }
    // Adding 0.5 centres the player on the block, so x 10 and z -3 become 10.5 and -2.5. The
    // height is kept as stored.
    val place = Location(
      world,
      at.x + 0.5,
      at.y.toDouble(),
      at.z + 0.5,
      player.location.yaw,
      player.location.pitch,
    )
    // A failed teleport returns false with no message and no audit entry.
    if (!player.teleport(place)) return false
    messenger.send(player, "staff.teleported", tag("id", report.id), tag("location", at))
    // The audit is written only after a successful teleport, with the location stored as its
    // string form.
    core.audit.record(report.id, AuditAction.TELEPORTED, actor(player), mapOf("location" to at.toString()))
    return true
  }

  // — shared plumbing —————————————————————————————————————————————————————————

  fun notFound(sender: CommandSender, id: ReportId) {
    messenger.send(sender, "staff.not-found", tag("id", id))
  }

  /** Speak the outcome of a transition in words the sender can act on. */
  fun tell(sender: CommandSender, id: ReportId, result: TransitionResult) {
    when (result) {
      is TransitionResult.Done -> {
        // Every Done message carries the reported player's name, taken from the updated report the
        // service returned.
        val player = tag("player", result.report.reported.name)
        when (result.change) {
          Change.CLAIMED -> messenger.send(sender, "staff.claimed", tag("id", id), player)
          Change.TAKEN_OVER -> messenger.send(sender, "staff.taken-over", tag("id", id), player)
          Change.UNCLAIMED -> messenger.send(sender, "staff.unclaimed", tag("id", id), player)
          Change.RESOLVED -> messenger.send(
            sender, "staff.resolved", tag("id", id), player,
            tag("outcome", core.presenter.outcome(result.report)),
          )
          Change.DISMISSED -> messenger.send(sender, "staff.dismissed", tag("id", id), player)
          Change.REOPENED -> messenger.send(sender, "staff.reopened", tag("id", id), player)
        }
      }

      is TransitionResult.Rejected -> when (result.reason) {
        Rejection.NeedsIdentity ->
          messenger.send(sender, "staff.rejected.needs-identity", tag("id", id))
        Rejection.AlreadyYours ->
          messenger.send(sender, "staff.rejected.already-yours", tag("id", id))
        is Rejection.ClaimedByOther ->
          messenger.send(
            sender, "staff.rejected.claimed-by-other", tag("id", id),
            tag("staff", result.reason.name),
          )
        Rejection.NotClaimed ->
          messenger.send(sender, "staff.rejected.not-claimed", tag("id", id))
        Rejection.AlreadyClosed ->
          messenger.send(sender, "staff.rejected.already-closed", tag("id", id))
        Rejection.NotClosed ->
          messenger.send(sender, "staff.rejected.not-closed", tag("id", id))
      }

      TransitionResult.NotFound -> notFound(sender, id)
      TransitionResult.Cancelled -> messenger.send(sender, "staff.cancelled", tag("id", id))
      // Busy uses a general command message with no report id.
      TransitionResult.Busy -> messenger.send(sender, "command.busy")
    }
  }
}
