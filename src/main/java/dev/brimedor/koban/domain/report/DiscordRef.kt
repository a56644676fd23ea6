package dev.brimedor.koban.domain.report

/** The Discord thread and message that mirror a report. */
data class DiscordRef(val threadId: Long, val messageId: Long)
