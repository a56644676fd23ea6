package dev.brimedor.koban.command

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.game.ReportFlow
import dev.brimedor.koban.libs.cloud.parser.standard.StringParser
import dev.brimedor.koban.libs.cloud.suggestion.Suggestion
import dev.brimedor.koban.libs.cloud.suggestion.SuggestionProvider
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Registers `/report <player> [reason] [details]` for players, handing the arguments to [ReportFlow.start].
 *
 * The command requires the `koban.report` permission. Player names and reason keys are suggested
 * through blocking [SuggestionProvider]s backed by the report flow.
 */
class ReportCommands(
    private val core: KobanCore,
    private val registry: CommandRegistry,
) {

    fun register() {
        val flow = core.flow

        // Suggested names depend on the sender, so they are computed for each request.
        val players = SuggestionProvider.blocking<CommandSender> { ctx, _ -> flow.suggestions(ctx.sender()).map { Suggestion.suggestion(it) } }
        val reasons = SuggestionProvider.blocking<CommandSender> { _, _ -> flow.categoryKeys().map { Suggestion.suggestion(it) } }

        // Details uses a greedy parser and takes the rest of the input, so it must stay the last
        // argument. An omitted reason or omitted details reach flow.start as null. Only players
        // can run this.
        registry.register(
            registry.manager.commandBuilder("report")
                .permission(Permissions.REPORT)
                .senderType(Player::class.java)
                .required("player", StringParser.stringParser(), players)
                .optional("reason", StringParser.stringParser(), reasons)
                .optional("details", StringParser.greedyStringParser())
                .handler { c -> flow.start(c.sender(), c.get("player"), c.optional<String>("reason").orElse(null), c.optional<String>("details").orElse(null)) },
        )
    }
}
