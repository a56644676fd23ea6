package dev.brimedor.koban.command

import com.google.gson.JsonParser
import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.KobanCore.ReloadOutcome
import dev.brimedor.koban.discord.Setup
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.libs.kyori.adventure.text.Component
import dev.brimedor.koban.libs.kyori.adventure.text.event.ClickEvent
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.Messenger.Companion.component
import dev.brimedor.koban.platform.Messenger.Companion.tag
import dev.brimedor.koban.platform.text.PaperTextSink
import dev.brimedor.koban.platform.text.TextSink
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** The `/koban` command tree. */
internal class KobanCommands(private val core: KobanCore, private val registry: CommandRegistry) {

    private val root = registry.manager.commandBuilder("koban")

    /** Localised output for whoever ran the command. */
    private val messenger: Messenger get() = core.messenger

    fun register() {
        registry.register(root.literal("version").permission(Permissions.ADMIN)
            .handler { context -> version(context.sender()) })

        registry.register(
            root.literal("reload").permission(Permissions.ADMIN)
                .handler { context -> reload(context.sender()) },
        )

        registry.register(
            root.literal("setup").permission(Permissions.ADMIN)
                .handler { context -> setup(context.sender()) },
        )

        registry.register(
            root.literal("debug").literal("text").permission(Permissions.ADMIN)
                .handler { context -> debugText(context.sender()) },
        )

        // Player-only: both act on the sender's own account.
        registry.register(
            root.literal("link").permission(Permissions.LINK).senderType(Player::class.java)
                .handler { context -> link(context.sender()) },
        )
        registry.register(
            root.literal("unlink").permission(Permissions.LINK).senderType(Player::class.java)
                .handler { context -> unlink(context.sender()) },
        )
    }

    /**
     * `/koban link`: reports the Discord account the player is currently linked to, if
     * any, then issues a link code.
     *
     * The lookup suspends, so the command runs through [CommandRegistry.launch].
     */
    private fun link(player: Player) = registry.launch(player) {
        // An existing link doesn't stop the command; it is reported and a new code is still
        // issued.
        core.links.byMinecraft(player.uniqueId)?.let { current ->
            val name = core.discord.ready?.jda?.getUserById(current.discord)?.name
                ?: current.discord.toString()
            messenger.send(player, "koban.link-current", tag("discord", name))
        }
        val code = core.links.issueCode(PlayerRef(player.uniqueId, player.name))
        messenger.send(player, "koban.link-code", tag("code", code))
    }

    /** `/koban unlink`: clear the player's Discord link, acting as the player. */
    private fun unlink(player: Player) = registry.launch(player) {
        // The player acts on their own account, so the unlink is recorded against them.
        val actor = core.staffActions.actor(player)
        val unlinked = core.links.unlinkMinecraft(player.uniqueId, actor)
        messenger.send(player, if (unlinked) "koban.unlinked" else "koban.not-linked")
    }

    /** `/koban setup`: list every external dependency and its state. */
    private fun setup(sender: CommandSender) {
        messenger.send(sender, "setup.header")
        for (line in Setup(core).check()) {
            val marker = when (line.level) {
                Setup.Level.OK -> "setup.ok"
                Setup.Level.PROBLEM -> "setup.problem"
                Setup.Level.INFO -> "setup.info"
            }
            val tags = line.values.map { (key, value) ->
                if (key == "url") {
                    component(key, Component.text(value).clickEvent(ClickEvent.openUrl(value)))
                } else {
                    tag(key, value)
                }
            }.toTypedArray()
            // The marker and the line text are joined so each check arrives as one chat message.
            messenger.send(
                sender,
                messenger.component(marker).append(messenger.component(line.key, *tags)),
            )
        }
        messenger.send(sender, "setup.footer")
    }

    /** `/koban version`. */
    private fun version(sender: CommandSender) = messenger.send(
        sender,
        "koban.version",
        tag("version", core.plugin.description.version),
        tag("platform", Bukkit.getName()),
        tag("server-version", Bukkit.getBukkitVersion()),
        tag("sink", core.sink.name),
    )

    /** `/koban reload`: re-read the config and report the result. */
    private fun reload(sender: CommandSender) {
        when (val outcome = core.reload()) {
            is ReloadOutcome.Refused -> {
                messenger.send(sender, "koban.reload-failed", tag("count", outcome.errors.size))
                outcome.errors.take(MAX_SHOWN).forEach {
                    messenger.send(sender, "koban.reload-problem", tag("problem", it))
                }
                // Each refusal reason goes to the log, including any beyond the chat limit.
                outcome.errors.forEach { core.logger.warning("Reload refused: $it") }
            }
            is ReloadOutcome.Applied -> {
                val detail = buildString {
                    append("${core.config.reasons.categories.size} report reasons")
                    // The warning count appears only when there are warnings, e.g. "12 report
                    // reasons, 2 warning(s)".
                    if (outcome.warnings.isNotEmpty()) append(", ${outcome.warnings.size} warning(s)")
                }
                messenger.send(sender, "koban.reloaded", tag("summary", detail))
                outcome.warnings.take(MAX_SHOWN).forEach {
                    messenger.send(sender, "koban.reload-problem", tag("problem", it))
                }
                outcome.warnings.forEach { core.logger.warning("Config: $it") }
                // Settings that need a restart are all listed, with no MAX_SHOWN cap.
                for (setting in outcome.restartRequired) {
                    messenger.send(sender, "koban.reload-restart", tag("setting", setting))
                }
                // Sent only when the reload changed something that makes the Discord connection
                // restart.
                if (outcome.discordReconnects) {
                    messenger.send(sender, "koban.reload-discord")
                }
            }
        }
    }

    /**
     * `/koban debug text`: check the text pipeline on this server.
     *
     * Sends the sample message through the committed sink, then, on Paper only,
     * serialises the same component through Paper's own JSON serialiser and
     * compares it with ours.
     */
    private fun debugText(sender: CommandSender) {
        val component = messenger.component("koban.debug-text")
        messenger.send(sender, component)
        messenger.send(sender, "koban.debug-sink", tag("sink", core.sink.name))

        // Only a Paper sink can convert to a native component, so any other sink stops after
        // sending and logging.
        val paper = core.sink as? PaperTextSink
        if (paper == null) {
            core.logger.info("Text check: sent through ${core.sink.name}.")
            return
        }

        val ours = TextSink.json.serialize(component)
        // The component passes through Paper's conversion and Paper's serialiser, so a difference
        // can come from either step.
        val theirs = paper.nativeJson(paper.toNative(component))
        // Compared as parsed JSON, not text: the two encoders may differ in
        // escaping and key order while producing the same output. Failing that,
        // the deserialised components are compared.
        val identical = JsonParser.parseString(ours) == JsonParser.parseString(theirs)
        // The deserialise fallback runs only when the JSON trees differ, and counts as a pass if
        // Paper's JSON reads back to the component that was sent.
        val semanticallyEqual = identical || TextSink.json.deserialize(theirs) == component

        when {
            semanticallyEqual -> {
                core.logger.info(
                    "Text check: sent through ${paper.name}; Paper JSON round trip " +
                        "${if (identical) "identical" else "equivalent"} (${ours.length} chars).",
                )
                // The reported length is our JSON's character count, not Paper's.
                messenger.send(sender, "koban.debug-roundtrip-ok", tag("length", ours.length))
            }
            else -> {
                core.logger.warning(
                    buildString {
                        append("Text check: Paper JSON round trip differs.")
                        // Both full JSON strings are logged so the difference can be read side by
                        // side.
                        append("\n  Koban: ").append(ours)
                        append("\n  Paper: ").append(theirs)
                    },
                )
                messenger.send(sender, "koban.debug-roundtrip-failed")
            }
        }
    }

    private companion object {
        /** How many reload problems are listed in chat; the log gets all of them. */
        const val MAX_SHOWN = 8
    }
}
