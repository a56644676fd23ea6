/*
 * Gathers six settings groups into one immutable value with data-class equality and copy.
 */
package dev.brimedor.koban.config

data class KobanConfig(
    val core: CoreSettings,
    val reasons: Reasons,
    val menus: MenuConfig,
    val messages: Messages,
    val discord: DiscordSettings,
    val actions: ActionsConfig,
)
