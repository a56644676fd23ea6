/*
 * Builds the shared setup for the Discord tests: a real ReportService and PlayerDirectory over a
 * freshly migrated SQLite file, inside a relaxed KobanCore mock whose config, messenger and links
 * are stubbed, with a DiscordBot created on that core. Message keys render through template, so a
 * reply reads as its key plus one name=<value> slot per value; the messenger fills the slots it
 * has, and shown strips the rest. A mocked guild serves the forum channel with four tags. ready
 * brings the bot to its ready state, and settle waits for the work the bot launched.
 */
package dev.brimedor.koban.discord

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.config.ActionTemplate
import dev.brimedor.koban.config.ActionsConfig
import dev.brimedor.koban.config.DiscordSettings
import dev.brimedor.koban.config.KobanConfig
import dev.brimedor.koban.config.Messages
import dev.brimedor.koban.config.Reasons
import dev.brimedor.koban.config.Secret
import dev.brimedor.koban.domain.abuse.AntiAbuseSettings
import dev.brimedor.koban.domain.abuse.CooldownTracker
import dev.brimedor.koban.domain.abuse.ReportGate
import dev.brimedor.koban.domain.action.CommandTemplate
import dev.brimedor.koban.domain.permission.RoleGate
import dev.brimedor.koban.domain.permission.StaffAction
import dev.brimedor.koban.domain.report.PlayerRef
import dev.brimedor.koban.domain.report.PriorityScale
import dev.brimedor.koban.domain.report.Report
import dev.brimedor.koban.game.ActionRunner
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.platform.PluginScope
import dev.brimedor.koban.service.CreateResult
import dev.brimedor.koban.service.LinkService
import dev.brimedor.koban.service.PlayerDirectory
import dev.brimedor.koban.service.ReportDraft
import dev.brimedor.koban.service.ReportService
import dev.brimedor.koban.service.ReportSettings
import dev.brimedor.koban.storage.DatabaseFactory
import dev.brimedor.koban.storage.migration.Migrator
import io.mockk.coEvery
import io.mockk.every
import io.mockk.mockk
import java.nio.file.Files
import java.time.Clock
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.logging.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import net.dv8tion.jda.api.JDA
import net.dv8tion.jda.api.entities.Guild
import net.dv8tion.jda.api.entities.Member
import net.dv8tion.jda.api.entities.channel.concrete.ForumChannel
import net.dv8tion.jda.api.entities.channel.forums.ForumTag
import net.dv8tion.jda.api.requests.RestAction

/**
 * Ids the mocks answer to: the guild, its forum channel, a role granted the ADMIN action and one
 * granted only CLAIM.
 */
const val GUILD = 1L
const val CHANNEL = 2L
const val MOD_ROLE = 500L
const val CLAIM_ROLE = 501L

/**
 * Both role maps come from the same grants, so MOD_ROLE holds ADMIN and CLAIM_ROLE holds CLAIM
 * wherever the bot asks.
 */
fun discordSettings(enabled: Boolean = true): DiscordSettings {
    val grants = mapOf(StaffAction.ADMIN to setOf(MOD_ROLE), StaffAction.CLAIM to setOf(CLAIM_ROLE))
    return DiscordSettings(enabled, Secret("a.b.c"), GUILD, CHANNEL, "https://heads/<uuid>", true, false, RoleGate(grants), grants)
}

/**
 * Matches sentence keys such as discord.reply-claimed or discord.punish-ran, but not a key whose
 * part after the dash starts with placeholder.
 */
private val SENTENCE = Regex("\\.(reply|punish|log|open|lookup|status)-(?!placeholder)")

/**
 * Every value a sentence may carry, in the order the slots are appended; expected strings list the
 * filled values in this order, as in reply-rejected-claimed-by-other id=1 staff=Mod11.
 */
private val VALUES = "id staff outcome action player command reason count thread category status reporter details source note".split(" ")

/** A message renders as its key; a sentence adds `name=<value>` for each value it may carry, see [shown]. */
private fun template(key: String) =
    key.removePrefix("discord.") + if (SENTENCE.containsMatchIn(key)) VALUES.joinToString("") { " $it=<$it>" } else ""

/** [text] without the values a message left unfilled. */
fun shown(text: String) = text.replace(Regex(" \\w+=<\\w+>"), "")

/** Makes a mocked RestAction's submit complete at once with [value]. */
@Suppress("UNCHECKED_CAST")
fun <T> RestAction<T>.submits(value: Any? = null) = every { submit() } returns CompletableFuture.completedFuture(value) as CompletableFuture<T>

fun staffMember(id: Long, vararg roles: Long): Member = mockk(relaxed = true) {
    every { idLong } returns id
    // The parameter id shadows the member's property, so the receiver is named explicitly; the
    // same holds for roles below.
    every { this@mockk.id } returns "$id"
    every { effectiveName } returns "Mod$id"
    // Each role is a strict mock that answers only idLong; asking it anything else throws.
    every { this@mockk.roles } returns roles.map { r -> mockk { every { idLong } returns r } }
}

/**
 * nameUUIDFromBytes derives the same UUID from the same name, so filing twice against one name
 * targets the same player.
 */
fun playerRef(name: String) = PlayerRef(UUID.nameUUIDFromBytes(name.toByteArray()), name)

/** A mocked core over a real [ReportService] on a temporary SQLite store, and a [DiscordBot] on it. */
class DiscordFixture(discord: DiscordSettings = discordSettings()) {
    val logger: Logger = Logger.getLogger("koban-test")
    private val clock = Clock.systemUTC()
    // Each fixture gets its own temporary database, migrated before any service reads it.
    private val db = DatabaseFactory.sqlite(Files.createTempDirectory("koban-discord").resolve("t.db").toFile(), logger, 1)
        .also { Migrator(it, logger).migrate() }
    val reports = ReportService(db, clock, ReportGate(CooldownTracker(clock)),
        { ReportSettings("survival", AntiAbuseSettings(Duration.ZERO, 0), Duration.ofHours(1)) }, logger)
    val directory = PlayerDirectory(db, clock)
    // Strict mock: a test must stub preview and run before the bot calls them, or the call throws.
    val runner = mockk<ActionRunner>()
    // The cast throws if the template ever fails to parse.
    val ban = ActionTemplate("ban", "Ban", "", null, (CommandTemplate.parse("ban <player>") as CommandTemplate.Parsed.Ok).template, true)
    val scope = PluginScope(mockk(relaxed = true))
    val config = mockk<KobanConfig> {
        every { this@mockk.discord } returns discord
        every { reasons } returns mockk<Reasons> {
            // Capitalises the first letter, so cheating is shown as Cheating.
            every { displayName(any()) } answers { firstArg<String>().replaceFirstChar(Char::uppercaseChar) }
            every { keys } returns listOf("cheating", "spam")
        }
        every { core.priority } returns PriorityScale.DEFAULT
        every { actions } returns ActionsConfig(listOf(ban), "rules", emptySet())
    }
    val core = mockk<KobanCore>(relaxed = true).also { c ->
        every { c.config } returns config
        every { c.logger } returns logger
        every { c.scope } returns scope
        every { c.reports } returns reports
        every { c.directory } returns directory
        every { c.actionRunner } returns runner
        // No Discord user is linked to any player.
        every { c.links } returns mockk<LinkService> { coEvery { byDiscord(any()) } returns null }
        // An empty prefix and raw answered by template make every reply the bare key with its
        // value slots.
        every { c.messenger } returns Messenger(mockk<Messages> {
            every { prefix } returns ""
            every { raw(any()) } answers { template(firstArg()) }
        }, mockk())
    }
    val bot = DiscordBot(core)

    val forum = mockk<ForumChannel>(relaxed = true) {
        // Tag ids follow list position, 10 to 13.
        every { availableTags } returns listOf("tag-open", "tag-claimed", "tag-resolved", "Cheating").mapIndexed { i, s ->
            mockk<ForumTag> { every { name } returns s; every { idLong } returns 10L + i }
        }
    }
    val guild = mockk<Guild>(relaxed = true) {
        every { idLong } returns GUILD
        every { getGuildChannelById(CHANNEL) } returns forum
        // Any updateCommands call on this guild throws IllegalStateException.
        every { updateCommands() } throws IllegalStateException("offline")
    }
    val jda = mockk<JDA>(relaxed = true) { every { getGuildById(GUILD) } returns guild }

    /** Brings the bot to Ready on the mocked guild, as its current connection, with its own sync worker stopped again. */
    fun ready() = apply {
        // The field is private, so it is set by reflection before becomeReady; renaming it makes
        // this throw NoSuchFieldException.
        DiscordBot::class.java.getDeclaredField("jda").apply { isAccessible = true }.set(bot, jda)
        runBlocking { bot.becomeReady(jda) }
        bot.sync.stop()
    }

    /** Waits for every coroutine launched on the core's scope. */
    fun settle() = runBlocking { scope.coroutineContext[Job]!!.children.toList().joinAll() }

    // A repeat filing against the same reported player comes back Merged, which is why both cases
    // return the report; any other result fails the test with its text.
    fun file(reporter: String, reported: String = "Griefer", category: String = "cheating"): Report = runBlocking {
        when (val r = reports.create(ReportDraft(playerRef(reporter), playerRef(reported), category, "flying", null, null))) {
            is CreateResult.Created -> r.report
            is CreateResult.Merged -> r.report
            else -> error("$r")
        }
    }
}
