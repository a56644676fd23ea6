/*
 * Discord size limits: character caps for titles, names, texts and messages, plus field and
 * forum-tag counts.
 */
package dev.brimedor.koban.discord

object DiscordLimits {
    const val THREAD_NAME = 100
    const val EMBED_TITLE = 256
    const val EMBED_DESCRIPTION = 4096
    const val FIELD_NAME = 256
    const val FIELD_VALUE = 1024
    const val FIELDS = 25
    const val EMBED_TOTAL = 6000
    const val FORUM_TAGS = 5
    const val MESSAGE = 2000
}
