package dev.brimedor.koban.domain.actor

/** Where the action came from. */
enum class Source {
    /**
     * Only the GAME and DISCORD factories attach a staff reference.
     */
    GAME,
    DISCORD,
    CONSOLE,
    API,
}
