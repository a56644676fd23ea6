/*
 * Builds one settings object from a config tree, reading each key with a default and, where given,
 * a range, and reporting bad values through the node's error call instead of throwing. parse walks
 * the root section by section: server name, reports (anti-abuse limits, merge window, detail
 * prompt), chat and command evidence, notifications, storage through StorageConfig, and finally
 * priority tiers. Most invalid values are swapped for a default. A few are only reported and kept
 * as given.
 */
package dev.brimedor.koban.config

import dev.brimedor.koban.domain.abuse.AntiAbuseSettings
import dev.brimedor.koban.domain.evidence.CommandRedactor
import dev.brimedor.koban.domain.report.PriorityScale
import dev.brimedor.koban.domain.report.PriorityTier
import dev.brimedor.koban.platform.compat.Compat
import dev.brimedor.koban.service.ReportSettings
import dev.brimedor.koban.storage.StorageSettings
import java.time.Duration

/**
 * Every `config.yml` setting, validated and ready to use.
 */
data class CoreSettings(
  val serverName: String,
  val storage: StorageSettings,
  val reports: ReportSettings,
  val flow: ReportFlowSettings,
  val evidence: EvidenceSettings,
  val notifications: NotificationSettings,
  val priority: PriorityScale,
) {

  companion object {

    fun parse(root: ConfigNode): CoreSettings {
      // The name is trimmed before matching, so " lobby " is stored as "lobby". A 33-character
      // name fails the pattern and becomes "survival".
      val name = root.string("server-name", "survival").trim()
      // An invalid name is reported and replaced by the default.
      val serverName =
        if (SERVER_NAME.matches(name)) name
        else "survival".also {
          root.error("server-name", "expected 1-32 letters, digits, spaces, dots, dashes or underscores, got \"$name\"")
        }

      val reportsNode = root.nodeOrEmpty("reports")
      val antiAbuse =
        AntiAbuseSettings(
          cooldown = reportsNode.duration("cooldown", Duration.ofSeconds(60), max = Duration.ofDays(1)),
          maxOpenPerReporter = reportsNode.int("max-open-per-reporter", 3, 0..1000),
        )
      // The merge window is not stored on its own; it goes into ReportSettings together with the
      // server name and the anti-abuse limits.
      val mergeWindow = reportsNode.duration("merge-window", Duration.ofMinutes(30), max = Duration.ofDays(30))

      val flow =
        ReportFlowSettings(
          askDetails = reportsNode.bool("ask-details", true),
          detailsTimeout = reportsNode.duration("details-timeout", Duration.ofSeconds(60), Duration.ofSeconds(10), Duration.ofMinutes(10)),
          allowRecentlyLeft = reportsNode.bool("allow-recently-left", true),
        )

      val evidenceNode = root.nodeOrEmpty("evidence")
      val chatNode = evidenceNode.nodeOrEmpty("chat")
      val bufferSize = chatNode.int("buffer-size", 25, 0..500)
      val chatLines = chatNode.int("lines", 10, 0..100)
      if (chatLines > bufferSize) chatNode.error("lines", "can't be more than buffer-size ($bufferSize): only $bufferSize lines are kept")

      val commandsNode = evidenceNode.nodeOrEmpty("commands")
      val neverRecord = commandsNode.stringList("never-record")
      // Blank entries, or entries with a space inside once trimmed, are reported. They are still
      // passed to CommandRedactor unchanged.
      neverRecord.filter { it.isBlank() || ' ' in it.trim() }.forEach {
        commandsNode.error("never-record", "\"$it\" isn't a command label (expected e.g. vault or myplugin:secret)")
      }
      val evidence =
        EvidenceSettings(
          bufferSize = bufferSize,
          chatLines = chatLines,
          nearbyRadius = evidenceNode.double("nearby-radius", 32.0, 0.0..256.0),
          maxNearby = evidenceNode.int("max-nearby", 10, 0..50),
          commandsEnabled = commandsNode.bool("enabled", false),
          commandLines = commandsNode.int("lines", 10, 1..100),
          redactor = CommandRedactor(neverRecord),
          retainAfterQuit = evidenceNode.duration("retain-after-quit", Duration.ofMinutes(5), max = Duration.ofHours(1)),
        )

      val notificationsNode = root.nodeOrEmpty("notifications")
      // A blank value trims to empty and gives a null alert sound. A non-empty value that Compat
      // rejects is reported but still kept.
      val alertSound =
        notificationsNode.string("alert-sound", "block.note_block.chime").trim()
          .takeIf { it.isNotEmpty() }
          ?.also { if (!Compat.isSoundKey(it)) notificationsNode.error("alert-sound", "expected a sound key such as block.note_block.chime, got \"$it\"") }

      return CoreSettings(
        serverName = serverName,
        storage = StorageConfig.parse(root.nodeOrEmpty("storage")),
        reports = ReportSettings(serverName, antiAbuse, mergeWindow),
        flow = flow,
        evidence = evidence,
        notifications =
          NotificationSettings(
            alertSound = alertSound,
            joinSummary = notificationsNode.bool("join-summary", true),
            joinSummaryDelay = notificationsNode.duration("join-summary-delay", Duration.ofSeconds(3), max = Duration.ofMinutes(1)),
          ),
        priority = parsePriority(root),
      )
    }

    private fun parsePriority(root: ConfigNode): PriorityScale {
      // A missing priority section gives the default scale and reports no error.
      val priorityNode = root.node("priority") ?: return PriorityScale.DEFAULT
      val tiers =
        priorityNode.keys().mapNotNull { key ->
          val tierNode = priorityNode.node(key)
          // A key whose value is not a section is reported and left out of the tier list.
          if (tierNode == null) {
            priorityNode.error(key, "expected a section with reporters and color")
            return@mapNotNull null
          }
          // "#e8a5b4" loses its hash and parses as hex 0xe8a5b4. Text that is not hex, a missing
          // colour, or a negative value such as "-1" drops the tier after reporting it.
          val color =
            tierNode.string("color")?.trim()?.removePrefix("#")?.toIntOrNull(16)?.takeIf { it in 0x000000..0xffffff }
              ?: run {
                tierNode.error("color", "expected a hex colour like #e8a5b4")
                return@mapNotNull null
              }
          PriorityTier(
            name = tierNode.string("name", key),
            minReporters = tierNode.int("reporters", 1, 1..10000),
            color = color,
          )
        }

      // If every tier was dropped, the whole section falls back to the default scale.
      if (tiers.isEmpty()) {
        priorityNode.error(null, "needs at least one tier")
        return PriorityScale.DEFAULT
      }
      // The default scale is also used when no tier starts at one reporter. Repeated thresholds
      // are not checked here.
      if (tiers.none { it.minReporters == 1 }) {
        priorityNode.error(null, "one tier must start at reporters: 1")
        return PriorityScale.DEFAULT
      }
      return PriorityScale(tiers)
    }

    // 1-32 letters, digits, spaces, dots, dashes or underscores.
    private val SERVER_NAME = Regex("^[\\p{L}\\p{N} _.\\-]{1,32}$")
  }
}
