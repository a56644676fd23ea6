package dev.brimedor.koban.platform.text

import dev.brimedor.koban.libs.kyori.adventure.text.Component
import java.lang.reflect.Method
import java.util.logging.Logger
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender

/**
 * Delivers through `Audience.sendMessage(net.kyori.adventure.text.Component)`, Paper's native Adventure API.
 *
 * Paper's Adventure classes are reached reflectively, since this plugin bundles its own relocated copy. The component
 * crosses between the two as its JSON string: it is serialised with [TextSink.json] and deserialised by Paper's own
 * `GsonComponentSerializer`.
 */
internal class PaperTextSink private constructor(
    private val audienceClass: Class<*>,
    private val nativeSerializer: Any,
    private val deserialize: Method,
    private val serialize: Method,
    private val sendMessage: Method,
) : TextSink {

    override val name = "Paper (native Adventure via JSON)"

    override fun send(target: CommandSender, component: Component) {
        // a sender that isn't an Adventure audience gets legacy text instead.
        if (!audienceClass.isInstance(target)) {
            LegacyTextSink.send(target, component)
            return
        }
        sendMessage.invoke(target, toNative(component))
    }

    /**
     * Paper's component instance for [component]. [create] calls it once so that a runtime that *loads* the classes
     * but cannot *use* them is rejected at startup.
     */
    fun toNative(component: Component): Any = deserialize.invoke(nativeSerializer, TextSink.json.serialize(component))

    /**
     * The JSON rendering of a native component instance, made by Paper's own serializer.
     */
    fun nativeJson(native: Any): String = serialize.invoke(nativeSerializer, native) as String

    companion object {
        /**
         * The package name is joined at runtime, so it never appears as one literal. For example,
         * kyori("text", "Component") gives net.kyori.adventure.text.Component.
         */
        private fun kyori(vararg parts: String): String = listOf("net", "kyori", "adventure").plus(parts).joinToString(".")

        fun create(logger: Logger): PaperTextSink? = try {
            // Bukkit's loader is the server's, which sees Paper's Adventure rather than this
            // plugin's relocated copy.
            val loader = Bukkit::class.java.classLoader

            // Paper's classes are looked up by name through the server's class loader: the plugin's own Adventure
            // is relocated, so they can't be referenced directly.
            val component = Class.forName(kyori("text", "Component"), false, loader)
            val audience = Class.forName(kyori("audience", "Audience"), false, loader)

            val serializer = Class.forName(kyori("text", "serializer", "gson", "GsonComponentSerializer"), true, loader)
            // gson() is static, so it is invoked with a null receiver.
            val native = serializer.getMethod("gson").invoke(null)

            PaperTextSink(
                audienceClass = audience,
                nativeSerializer = native,
                deserialize = serializer.getMethod("deserialize", Any::class.java),
                serialize = serializer.getMethod("serialize", component),
                sendMessage = audience.getMethod("sendMessage", component),
            ).also { it.toNative(Component.text("koban")) } // proves deserialize actually works, not merely binds
        } catch (e: ReflectiveOperationException) {
            // ClassNotFoundException is a ReflectiveOperationException, so missing classes land here too.
            logger.info("Paper's native text API isn't usable here (${e::class.java.simpleName}); using Spigot's chat API.")
            null
        } catch (e: LinkageError) {
            logger.info("Paper's native text API isn't usable here (${e::class.java.simpleName}); using Spigot's chat API.")
            null
        }
    }
}
