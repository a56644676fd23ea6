package dev.brimedor.koban

import dev.brimedor.koban.api.BukkitReportEvents
import dev.brimedor.koban.command.CommandRegistry
import dev.brimedor.koban.command.KobanCommands
import dev.brimedor.koban.command.ReportCommands
import dev.brimedor.koban.command.StaffCommands
import dev.brimedor.koban.config.ConfigError
import dev.brimedor.koban.config.ConfigLoader
import dev.brimedor.koban.config.KobanConfig
import dev.brimedor.koban.config.ValidationResult
import dev.brimedor.koban.discord.DiscordBot
import dev.brimedor.koban.domain.abuse.CooldownTracker
import dev.brimedor.koban.domain.abuse.ReportGate
import dev.brimedor.koban.domain.evidence.ChatHistory
import dev.brimedor.koban.domain.link.LinkCodes
import dev.brimedor.koban.game.ActionRunner
import dev.brimedor.koban.game.PlayerSessions
import dev.brimedor.koban.game.ReportFlow
import dev.brimedor.koban.game.ReportPresenter
import dev.brimedor.koban.game.StaffActions
import dev.brimedor.koban.game.StaffNotifier
import dev.brimedor.koban.hook.KobanPlaceholders
import dev.brimedor.koban.menu.ChatPrompts
import dev.brimedor.koban.menu.MenuListener
import dev.brimedor.koban.menu.MenuUi
import dev.brimedor.koban.menu.StaffMenus
import dev.brimedor.koban.platform.MainThreadDispatcher
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.PluginScope
import dev.brimedor.koban.platform.compat.Platform
import dev.brimedor.koban.platform.evidence.CaptureListener
import dev.brimedor.koban.platform.evidence.ClientBrands
import dev.brimedor.koban.platform.evidence.EvidenceCollector
import dev.brimedor.koban.platform.evidence.TpsSampler
import dev.brimedor.koban.platform.text.TextSink
import dev.brimedor.koban.service.AuditService
import dev.brimedor.koban.service.LinkService
import dev.brimedor.koban.service.PlayerDirectory
import dev.brimedor.koban.service.ReportService
import dev.brimedor.koban.storage.Database
import dev.brimedor.koban.storage.StorageSettings

import java.time.Clock
import java.util.logging.Logger

import kotlinx.coroutines.launch

import org.bukkit.event.HandlerList

/**
 * Composition root.
 *
 * Wires the whole plugin together from **one** place. Every other type
 * receives the core and takes the dependencies it needs from it.
 */
class KobanCore(
    val plugin: KobanPlugin,
    initial: KobanConfig,
    val database: Database,
    val platform: Platform,
    /** Human-readable description of the storage backend in use. */
    val storageDescription: String,
) {
    val logger: Logger = plugin.logger
    /**
     * One UTC clock is shared so history, cooldowns and link codes measure expiry against the same
     * time.
     */
    val clock: Clock = Clock.systemUTC()

    val main = MainThreadDispatcher(plugin)
    val scope = PluginScope(plugin)

    /** Replaced atomically on reload. */
    @Volatile
    var config: KobanConfig = initial
        private set

    /**
     * The storage configuration the live [database] connection was opened
     * with - used on reload to report a changed storage backend as needing
     * a restart.
     */
    private val activeStorage: StorageSettings = initial.core.storage

    // ------------------------------------------------------------------
    // Platform services
    // ------------------------------------------------------------------

    val sink: TextSink = TextSink.create(platform, logger)
    val messenger = Messenger(initial.messages, sink)
    /**
     * Menu settings are read through the lambda on each use, so reloaded menus apply without
     * rebuilding the UI.
     */
    val menuUi = MenuUi(messenger) { config.menus }
    val menus = MenuListener(plugin)
    val prompts = ChatPrompts(plugin) { messenger }

    // ------------------------------------------------------------------
    // Platform capture (impure parts of the report snapshot)
    // ------------------------------------------------------------------

    val history = ChatHistory(clock, 0, 0, initial.core.evidence.retainAfterQuit)
        .also { applyEvidence(it, initial) }
    val tps = TpsSampler(plugin)
    val brands = ClientBrands(plugin)
    val evidence = EvidenceCollector(history, tps, brands, clock, { config.core.evidence }, { config.core.serverName })

    // ------------------------------------------------------------------
    // Domain & services
    // ------------------------------------------------------------------

    private val cooldowns = CooldownTracker(clock)
    /**
     * The same instance is passed to the report service and added as a listener in enable.
     */
    private val events = BukkitReportEvents(main)
    val reports = ReportService(
        database = database,
        clock = clock,
        gate = ReportGate(cooldowns),
        settings = { config.core.reports },
        logger = logger,
        veto = events,
    )
    val links = LinkService(database, clock, LinkCodes(clock))
    val audit = AuditService(database, clock)
    val directory = PlayerDirectory(database, clock)

    // ------------------------------------------------------------------
    // Use cases & adapters
    // ------------------------------------------------------------------

    val presenter = ReportPresenter(this)
    /**
     * Each receives the core while it is still being constructed; properties declared further down
     * are not yet initialized when these constructors run, so keep dependencies declared above
     * their users.
     */
    val staffActions = StaffActions(this)
    val staffMenus = StaffMenus(this)
    val flow = ReportFlow(this)
    val notifier = StaffNotifier(this)
    val actionRunner = ActionRunner(this)
    val discord = DiscordBot(this)

    private val sessions = PlayerSessions(this)
    val commands = CommandRegistry(this)

    private var stopPlaceholders: (() -> Unit)? = null

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

    fun enable() {
        val pm = plugin.server.pluginManager
        pm.registerEvents(menus, plugin)
        pm.registerEvents(prompts, plugin)
        pm.registerEvents(CaptureListener(history) { config.core.evidence }, plugin)
        pm.registerEvents(sessions, plugin)

        tps.start()
        brands.start()

        // Catch up with anyone already online when the plugin loads.
        for (player in plugin.server.onlinePlayers) {
            history.joined(player.uniqueId, player.name)
        }

        // Purge expired history, cooldowns and link codes once a minute.
        plugin.server.scheduler.runTaskTimerAsynchronously(
            plugin,
            Runnable {
                history.purgeExpired()
                // The cooldown is read from config on every run, so a reloaded value is used by
                // the next purge.
                cooldowns.prune(config.core.reports.antiAbuse.cooldown)
                links.codes.purgeExpired()
            },
            PURGE_TICKS,
            PURGE_TICKS,
        )

        // Listeners are added before the bot starts, so its sync listener is in place when Discord
        // comes up.
        reports.addListener(events)
        reports.addListener(notifier)
        reports.addListener(discord.sync)
        discord.start(config.discord)

        // PlaceholderAPI is optional; without it no expansion is started and disable has nothing
        // to stop.
        if (pm.getPlugin("PlaceholderAPI") != null) {
            val expansion = KobanPlaceholders(this).start()
            stopPlaceholders = { expansion.stop() }
            logger.info("PlaceholderAPI found: %koban_...% placeholders registered.")
        }

        commands.enable()
        ReportCommands(this, commands).register()
        StaffCommands(this, commands).register()
        KobanCommands(this, commands).register()
    }

    fun disable() {
        // Cleared after the call so a repeated disable does not stop the expansion twice; it stays
        // null when PlaceholderAPI was absent.
        stopPlaceholders?.invoke()
        stopPlaceholders = null
        discord.stop()
        menus.closeAll()
        tps.stop()
        brands.stop()
        scope.shutdown()
        // Last, after menus are closed and samplers stopped; this drops every listener the plugin
        // registered in enable.
        HandlerList.unregisterAll(plugin)
    }

    // ------------------------------------------------------------------
    // Reload
    // ------------------------------------------------------------------

    /**
     * Re-reads the files and applies them **without a restart**.
     *
     * Everything read per-request (policy thresholds, menu text, capacity
     * limits) is replaced in place. Discord settings are applied by the bot,
     * and a changed storage backend is reported as needing a restart.
     *
     * Anything that cannot apply live is named in the result.
     */
    sealed interface ReloadOutcome {
        /**
         * The files were rejected. Nothing changed, and the plugin keeps
         * running on its previous configuration.
         */
        data class Refused(val errors: List<ConfigError>) : ReloadOutcome

        data class Applied(
            val warnings: List<ConfigError>,
            /** Changed settings that need a full restart to apply. */
            val restartRequired: List<String>,
            /** Whether the Discord bot must be reconnected. */
            val discordReconnects: Boolean,
        ) : ReloadOutcome
    }

    /**
     * Invalid files return before any field is touched, so a refused reload leaves config,
     * messages and history capacities exactly as they were.
     */
    fun reload(): ReloadOutcome = when (val result = ConfigLoader(plugin).load()) {
        is ValidationResult.Invalid -> ReloadOutcome.Refused(result.errors)
        is ValidationResult.Valid -> {
            val next = result.value

            val restart = buildList {
                // Compared with the settings the open connection used, not with the previous
                // config, so every reload keeps reporting "storage" until a restart picks up the
                // new backend.
                if (next.core.storage != activeStorage) add("storage")
            }
            // Decided before `config` is swapped.
            val reconnect = discord.needsReconnect(next.discord)

            // Holders that read through a `{ config... }` lambda see the new values on their next
            // call; the two lines below cover objects that were handed values directly.
            config = next
            // The messenger was built with `initial.messages` as a plain value, so the config swap
            // alone does not reach it.
            messenger.messages = next.messages
            applyEvidence(history, next)

            // Applied in the plugin scope so the reload doesn't wait on Discord.
            scope.launch { discord.apply(next.discord) }

            ReloadOutcome.Applied(result.warnings, restart, reconnect)
        }
    }

    private fun applyEvidence(history: ChatHistory, config: KobanConfig) {
        val evidence = config.core.evidence
        history.chatCapacity = evidence.bufferSize
        // With command capture off the capacity is 0 rather than the configured line count.
        history.commandCapacity = if (evidence.commandsEnabled) evidence.commandLines else 0
        history.retainAfterQuit = evidence.retainAfterQuit
    }

    /**
     * 60 s × 20 ticks per second = 1200 ticks between purges.
     */
    private companion object {
        /** One minute, in ticks. */
        const val PURGE_TICKS = 60L * 20L
    }

}
