package dev.brimedor.koban.config

import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.MiniMessage
import java.io.File
import java.io.IOException
import org.bukkit.configuration.InvalidConfigurationException
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Reads the plugin's config files into a validated [KobanConfig], turning bad data into
 * located errors.
 *
 * Besides parsing, it cross-checks the reasons against the Discord settings, and it
 * MiniMessage-parses every message so a bad tag is reported at startup instead of showing up
 * as a mangled in-game message.
 *
 * If any file can't be read, [load] returns a [ValidationResult.Invalid] with the problems found.
 */
class ConfigLoader(private val plugin: Plugin) {

    /**
     * Loads, validates, and returns the plugin's whole config. Missing files
     * are written from the bundled defaults first.
     */
    fun load(): ValidationResult<KobanConfig> {
        // All five files are read before any check, so every unreadable file is reported in one
        // pass, not just the first.
        val problems = mutableListOf<ConfigError>()
        val config = read(CONFIG, problems)
        val reasons = read(REASONS, problems)
        val menus = read(MENUS, problems)
        val messages = read(MESSAGES, problems)
        val actions = read(ACTIONS, problems)
        // Parsing needs all five files, so any unreadable one stops here with only the read
        // problems collected so far.
        if (config == null || reasons == null || menus == null || messages == null || actions == null) {
            return ValidationResult.Invalid(problems)
        }

        // Core and Discord settings both parse from the root of config.yml, sharing one problem
        // list.
        val coreSettings = CoreSettings.parse(ConfigNode(CONFIG, config, "", problems))
        val discordSettings = DiscordSettings.parse(ConfigNode(CONFIG, config, "", problems))
        val actionsConfig = ActionsConfig.parse(ConfigNode(ACTIONS, actions, "", problems))
        // Reasons.parse is given a function that strips MiniMessage tags from a string.
        val reasonsConfig =
            Reasons.parse(ConfigNode(REASONS, reasons, "", problems)) { MiniMessage.miniMessage().stripTags(it) }
        val menusConfig = MenuConfig.parse(ConfigNode(MENUS, menus, "", problems))

        // Messages parse against the file on disk plus the bundled defaults.
        val messageNode = ConfigNode(MESSAGES, messages, "", problems)
        val messagesConfig = Messages.parse(messageNode, messages, bundledMessages())

        // MiniMessage-parse every message here, up front, so a bad tag is a startup
        // error, not a mangled in-game message. `<prefix>` is removed before parsing.
        for (key in messagesConfig.keys) {
            try {
                MiniMessage.miniMessage().deserialize(messagesConfig.raw(key).replace("<prefix>", ""))
            } catch (e: RuntimeException) {
                // Only the first line of the parser's message is kept; a null message shows as
                // "null".
                val reason = e.message?.lineSequence()?.firstOrNull()
                problems += ConfigError(MESSAGES, key, "isn't valid MiniMessage: $reason")
            }
        }

        // Cross-check reasons against the Discord settings.
        crossCheck(reasonsConfig, discordSettings, problems)

        return ValidationResult.of(problems) {
            KobanConfig(coreSettings, reasonsConfig, menusConfig, messagesConfig, discordSettings, actionsConfig)
        }
    }

    /** Reads one file (building it from the default first if it's missing), or records why it couldn't be. */
    private fun read(name: String, problems: MutableList<ConfigError>): YamlConfiguration? {
        val file = File(plugin.dataFolder, name)
        // saveResource runs only for a missing file and with replace off, so an existing file is
        // never overwritten.
        if (!file.exists()) plugin.saveResource(name, false)
        return try {
            YamlConfiguration().also { it.load(file) }
        } catch (e: InvalidConfigurationException) {
            // Keep only the first three lines of the parser's message.
            problems += ConfigError(name, "", "isn't valid YAML: ${e.message?.lineSequence()?.take(3)?.joinToString(" ")}")
            // Null tells load that this file failed, which makes it return Invalid.
            null
        } catch (e: IOException) {
            problems += ConfigError(name, "", "couldn't be read: ${e.message}")
            null
        }
    }

    /** The bundled default messages, flattened to key → raw string. */
    private fun bundledMessages(): Map<String, String> {
        // Without a bundled messages.yml in the plugin, there are no defaults to fall back on.
        val stream = plugin.getResource(MESSAGES) ?: return emptyMap()
        val bundled = stream.reader().use(YamlConfiguration::loadConfiguration)
        return Messages.flatten(bundled)
    }

    companion object {
        const val CONFIG = "config.yml"
        const val REASONS = "reasons.yml"
        const val MENUS = "menus.yml"
        const val MESSAGES = "messages.yml"
        const val ACTIONS = "actions.yml"

        /**
         * A Discord forum channel holds at most 20 tags: 4 are the status tags, 16 are reasons.
         * Past that, the remaining reasons get no tag.
         */
        private const val MAX_TAGGED_REASONS = 16

        /**
         * Appends to the caller's list instead of returning problems.
         */
        fun crossCheck(
            reasons: Reasons,
            discord: DiscordSettings,
            problems: MutableList<ConfigError>,
        ) {
            // No reasons at all is an ERROR, whatever the Discord settings.
            if (reasons.categories.isEmpty()) {
                problems += ConfigError(REASONS, "categories", "needs at least one reason")
            }
            // Only warn when Discord is enabled and tags are actually created.
            if (discord.enabled && discord.createTags && reasons.categories.size > MAX_TAGGED_REASONS) {
                // Too many reasons is only a WARNING; e.g. 18 reasons leaves 2 without a tag.
                problems += ConfigError(
                    file = REASONS,
                    path = "categories",
                    severity = ConfigError.Severity.WARNING,
                    message = "has ${reasons.categories.size} reasons, but a Discord forum holds " +
                        "20 tags (4 for status + $MAX_TAGGED_REASONS reasons); the rest won't get a tag",
                )
            }
        }
    }
}
