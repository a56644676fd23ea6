/*
 * Creates one Cloud command manager for the plugin and exposes it to feature modules, which pass
 * their builders to register. enable chooses how command suggestions are offered and then installs
 * handlers that turn Cloud's parse, permission, sender and execution exceptions into messenger
 * keys sent to the sender. launch runs suspending command bodies in the core's coroutine scope on
 * the core's main dispatcher. Failures on both paths, from a launched body and from a handler, are
 * logged at SEVERE with the same text and answered with the "command.error" key.
 */
package dev.brimedor.koban.command

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.libs.cloud.Command
import dev.brimedor.koban.libs.cloud.bukkit.CloudBukkitCapabilities
import dev.brimedor.koban.libs.cloud.exception.ArgumentParseException
import dev.brimedor.koban.libs.cloud.exception.CommandExecutionException
import dev.brimedor.koban.libs.cloud.exception.InvalidCommandSenderException
import dev.brimedor.koban.libs.cloud.exception.InvalidSyntaxException
import dev.brimedor.koban.libs.cloud.exception.NoPermissionException
import dev.brimedor.koban.libs.cloud.execution.ExecutionCoordinator
import dev.brimedor.koban.libs.cloud.paper.LegacyPaperCommandManager
import dev.brimedor.koban.platform.Messenger
import java.util.concurrent.CancellationException
import java.util.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.bukkit.command.CommandSender

/** Owns the Cloud command manager, so feature modules only supply builders. */
class CommandRegistry(private val core: KobanCore) {

    /**
     * simpleCoordinator runs command handlers on the thread that dispatched the command, so
     * suspending work has to go through launch.
     */
    val manager: LegacyPaperCommandManager<CommandSender> =
        LegacyPaperCommandManager.createNative(
            core.plugin,
            ExecutionCoordinator.simpleCoordinator(),
        )

    /**
     * Read from core on every access instead of being stored at construction.
     */
    private val messenger
        get() = core.messenger

    /**
     * Registers command hints and exception handlers.
     *
     * Brigadier is only requested when the server advertises it; otherwise asynchronous
     * completion is used where available.
     */
    fun enable() {
        // The branches exclude each other, so asynchronous completions are registered only when
        // native Brigadier is not advertised.
        if (manager.hasCapability(CloudBukkitCapabilities.NATIVE_BRIGADIER)) {
            try {
                manager.registerBrigadier()
            } catch (exception: RuntimeException) {
                core.logger.info(
                    "Brigadier command hints aren't available (${exception.javaClass.simpleName})" +
                        "; commands still work.",
                )
            }
        } else if (manager.hasCapability(CloudBukkitCapabilities.ASYNCHRONOUS_COMPLETION)) {
            manager.registerAsynchronousCompletions()
        }
        registerExceptionHandlers()
    }

    fun register(builder: Command.Builder<out CommandSender>) {
        manager.command(builder)
    }

    /** Runs [block] in the core's scope, logging any failure and telling [sender] about it. */
    fun launch(sender: CommandSender, block: suspend CoroutineScope.() -> Unit) {
        core.scope.launch(core.main) {
            try {
                block()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                core.logger.log(Level.SEVERE, "Error while running a Koban command", exception)
                messenger.send(sender, "command.error")
            }
        }
    }

    private fun registerExceptionHandlers() {
        val handlers = manager.exceptionController()

        // The correct syntax gets a leading slash, so a syntax of "report <player>" is shown as
        // "/report <player>".
        handlers.registerHandler(InvalidSyntaxException::class.java) { context ->
            val sender = context.context().sender()
            messenger.send(
                sender,
                "command.invalid-syntax",
                Messenger.tag("syntax", "/${context.exception().correctSyntax()}"),
            )
        }
        handlers.registerHandler(NoPermissionException::class.java) { context ->
            val sender = context.context().sender()
            messenger.send(sender, "command.no-permission")
        }
        handlers.registerHandler(InvalidCommandSenderException::class.java) { context ->
            val sender = context.context().sender()
            messenger.send(sender, "command.players-only")
        }
        handlers.registerHandler(ArgumentParseException::class.java) { context ->
            val sender = context.context().sender()
            // Show only the message of the underlying cause.
            val reason = context.exception().cause.message ?: "?"
            messenger.send(sender, "command.invalid-argument", Messenger.tag("reason", reason))
        }
        handlers.registerHandler(CommandExecutionException::class.java) { context ->
            val sender = context.context().sender()
            // Falls back to the exception itself when it has no cause, so the log entry always
            // carries a throwable.
            val cause = context.exception().cause ?: context.exception()
            core.logger.log(Level.SEVERE, "Error while running a Koban command", cause)
            messenger.send(sender, "command.error")
        }
    }
}
