/*
 * Turns platform-neutral embed specs and report state into JDA messages, components and modals,
 * looking up every user-facing string through the injected text function. rows picks the buttons
 * and select menu for a report's state. create and edit pair one built embed with those rows as a
 * new-message or edit payload. The modal builders make the resolve and dismiss forms, whose ids
 * Ids.of builds from a prefix and the report id. Every message payload sets an empty
 * allowed-mentions list, so rendered mentions ping no one.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.config.ActionTemplate
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.domain.report.ReportText
import net.dv8tion.jda.api.EmbedBuilder
import net.dv8tion.jda.api.components.actionrow.ActionRow
import net.dv8tion.jda.api.components.buttons.Button
import net.dv8tion.jda.api.components.label.Label
import net.dv8tion.jda.api.components.selections.SelectOption
import net.dv8tion.jda.api.components.selections.StringSelectMenu
import net.dv8tion.jda.api.components.textinput.TextInput
import net.dv8tion.jda.api.components.textinput.TextInputStyle
import net.dv8tion.jda.api.entities.MessageEmbed
import net.dv8tion.jda.api.entities.emoji.Emoji
import net.dv8tion.jda.api.modals.Modal
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder
import net.dv8tion.jda.api.utils.messages.MessageCreateData
import net.dv8tion.jda.api.utils.messages.MessageEditBuilder
import net.dv8tion.jda.api.utils.messages.MessageEditData

/** Converts discord-free specs into JDA objects. */
class JdaAdapters(private val text: (String) -> String) {

  fun embed(spec: EmbedSpec): MessageEmbed {
    val b =
      EmbedBuilder()
        .setAuthor(spec.author)
        .setTitle(spec.title)
        .setColor(spec.color)
        .setFooter(spec.footer)
        .setTimestamp(spec.timestamp)
    // Description and thumbnail are set only when non-null, and fields are added in list order.
    spec.description?.let { b.setDescription(it) }
    spec.thumbnail?.let { b.setThumbnail(it) }
    spec.fields.forEach { b.addField(it.name, it.value, it.inline) }
    return b.build()
  }

  /** Action rows for a report in its current state (open → the full set; closed → reopen only). */
  fun rows(report: Report, actions: List<ActionTemplate>): List<ActionRow> {
    val id = report.id
    // A closed report gets exactly one row holding only the reopen button, and the punish menu is
    // skipped.
    if (report.status.isClosed) {
      return listOf(ActionRow.of(Button.secondary(Ids.of(Ids.REOPEN, id), text("discord.button-reopen"))))
    }
    // Only the label depends on whether a claim exists. The button id is Ids.CLAIM either way.
    val claimLabel =
      if (report.claim == null) text("discord.button-claim") else text("discord.button-claim-toggle")
    val buttons =
      ActionRow.of(
        Button.primary(Ids.of(Ids.CLAIM, id), claimLabel),
        Button.success(Ids.of(Ids.RESOLVE, id), text("discord.button-resolve")),
        Button.secondary(Ids.of(Ids.DISMISS, id), text("discord.button-dismiss")),
      )
    // With no configured actions, an open report has one row. Otherwise it has two, with the
    // punish menu in its own row.
    if (actions.isEmpty()) return listOf(buttons)
    val menu =
      StringSelectMenu.create(Ids.of(Ids.PUNISH, id))
        .setPlaceholder(text("discord.punish-placeholder"))
        .addOptions(
          actions.map { a ->
            SelectOption.of(a.label, a.key)
              .withDescription(a.description.ifEmpty { null })
              .let { o -> a.emoji?.let { runCatching { o.withEmoji(Emoji.fromFormatted(it)) }.getOrDefault(o) } ?: o }
          }
        )
        .build()
    return listOf(buttons, ActionRow.of(menu))
  }

  fun create(spec: EmbedSpec, rows: List<ActionRow>): MessageCreateData =
    MessageCreateBuilder()
      .setEmbeds(embed(spec))
      .setComponents(rows)
      .setAllowedMentions(emptyList()) // never pings
      .build()

  fun edit(spec: EmbedSpec, rows: List<ActionRow>): MessageEditData =
    MessageEditBuilder()
      .setEmbeds(embed(spec))
      .setComponents(rows)
      .setAllowedMentions(emptyList())
      .build()

  /**
   * Content longer than DiscordLimits.MESSAGE is cut before sending.
   */
  fun plain(content: String): MessageCreateData =
    MessageCreateBuilder()
      .setContent(DiscordText.cut(content, DiscordLimits.MESSAGE))
      .setAllowedMentions(emptyList())
      .build()

  // Modals

  /** Resolve modal: a select of the resolution kind + an optional note. */
  fun resolveModal(id: ReportId): Modal {
    // The required range of 1 to 1 forces exactly one outcome, and "action" starts preselected.
    val outcome =
      StringSelectMenu.create(Ids.FIELD_OUTCOME)
        .addOptions(
          SelectOption.of(text("discord.outcome-action"), "action").withDefault(true),
          SelectOption.of(text("discord.outcome-none"), "none"),
        )
        .setRequiredRange(1, 1)
        .build()
    // {id} is substituted before cutting, so the finished title, id included, is capped at 45
    // characters.
    return Modal.create(Ids.of(Ids.MODAL_RESOLVE, id), DiscordText.cut(text("discord.modal-resolve-title").replace("{id}", id.value.toString()), 45))
      .addComponents(
        Label.of(text("discord.modal-outcome"), outcome),
        Label.of(text("discord.modal-note"), noteInput()),
      )
      .build()
  }

  /** Dismiss modal: an optional note. */
  fun dismissModal(id: ReportId): Modal =
    Modal.create(Ids.of(Ids.MODAL_DISMISS, id), DiscordText.cut(text("discord.modal-dismiss-title").replace("{id}", id.value.toString()), 45))
      .addComponents(Label.of(text("discord.modal-reason"), noteInput()))
      .build()

  /**
   * Both modals use this input under Ids.FIELD_NOTE. It is optional, and its length is capped at
   * ReportText.MAX_NOTE.
   */
  private fun noteInput(): TextInput =
    TextInput.create(Ids.FIELD_NOTE, TextInputStyle.PARAGRAPH)
      .setRequired(false)
      .setMaxLength(ReportText.MAX_NOTE)
      .setPlaceholder(DiscordText.cut(text("discord.modal-note-placeholder"), 100))
      .build()
}
