/*
 * Collects the permission node strings as compile-time constants, grouped into player-facing,
 * staff and administrative nodes that all share the "koban." prefix.
 */
package dev.brimedor.koban.command

/**
 * Every permission node Koban reads.
 */
object Permissions {
    // Player-facing.
    const val REPORT = "koban.report"
    const val EXEMPT = "koban.exempt"
    const val BYPASS_COOLDOWN = "koban.bypass.cooldown"
    const val BYPASS_LIMIT = "koban.bypass.limit"
    const val NOTIFY = "koban.notify"

    // Staff.
    const val STAFF = "koban.staff"
    const val CLAIM = "koban.claim"
    const val RESOLVE = "koban.resolve"
    const val NOTE = "koban.note"
    const val TELEPORT = "koban.teleport"
    const val HISTORY = "koban.history"
    const val PUNISH = "koban.punish"
    const val OVERRIDE = "koban.override"

    // Administrative.
    const val ADMIN = "koban.admin"
    const val LINK = "koban.link"
}
