package dev.brimedor.koban.platform.compat

/**
 * Which Minecraft server runtime Koban is loaded on.
 */
enum class Platform(val displayName: String) {
    SPIGOT("Spigot"),
    PAPER("Paper"),
    ;

    companion object {
        /**
         * A single match is enough to count as Paper.
         */
        private val PAPER_MARKERS = listOf(
            "io.papermc.paper.ServerBuildInfo",
            "com.destroystokyo.paper.PaperConfig",
            "io.papermc.paper.configuration.Configuration",
        )

        /** Paper if any Paper marker class is present, otherwise Spigot. */
        fun detect(): Platform = if (PAPER_MARKERS.any { classExists(it) }) PAPER else SPIGOT

        fun classExists(name: String): Boolean = try {
            // Passing false loads the class without running its static initialisers, so probing
            // has no side effects. A LinkageError means the class is present but unusable, which
            // is treated as absent.
            Class.forName(name, false, Platform::class.java.classLoader)
            true
        } catch (_: ClassNotFoundException) {
            false
        } catch (_: LinkageError) {
            false
        }
    }
}
