/*
 * Stores and reads notes attached to reports, always through a transaction the caller supplies.
 * insert first looks for a stored note with the same discord_message_id and returns null instead
 * of writing when one exists, so repeated deliveries add no second row. forReport reads a report's
 * notes back in time order, and the private Row.note helper rebuilds each Note from its columns.
 */
package dev.brimedor.koban.storage.repo

import dev.brimedor.koban.domain.actor.Source
import dev.brimedor.koban.domain.actor.StaffRef
import dev.brimedor.koban.domain.report.Note
import dev.brimedor.koban.domain.report.ReportId
import dev.brimedor.koban.storage.Row
import dev.brimedor.koban.storage.Tx

class NoteRepository {
    /**
     * Appends a note and returns its id, or null when a note with the same discordMessageId is already stored
     * (a duplicate delivery).
     */
    fun insert(tx: Tx, note: Note): Long? {
        // A null discordMessageId skips this check, so notes without one are always inserted.
        if (note.discordMessageId != null &&
            tx.long(
                "SELECT COUNT(*) FROM report_notes WHERE discord_message_id = ?",
                note.discordMessageId,
            ) > 0
        ) {
            return null
        }
        return tx.insert(
            "INSERT INTO report_notes (report_id, source, author_uuid, author_discord, author_name, body, discord_message_id, created_at)\n" +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            note.reportId.value,
            note.source,
            note.author?.minecraft,
            note.author?.discord,
            note.authorName,
            note.body,
            note.discordMessageId,
            note.createdAt,
        )
    }

    /**
     * Sorting by id after created_at gives notes with equal timestamps a fixed order; at most
     * limit rows come back, 200 by default.
     */
    fun forReport(tx: Tx, reportId: ReportId, limit: Int = 200): List<Note> = tx.query(
        "SELECT * FROM report_notes WHERE report_id = ? ORDER BY created_at, id LIMIT ?",
        reportId.value,
        limit,
    ) { it.note() }

    /**
     * author_name is read as a plain string even when both identity columns are null, so the name
     * survives without an author.
     */
    private fun Row.note(): Note {
        val uuid = uuidOrNull("author_uuid")
        val discord = longOrNull("author_discord")
        val name = string("author_name")
        return Note(
            id = long("id"),
            reportId = ReportId(long("report_id")),
            source = Source.valueOf(string("source")),
            // An author exists only when at least one of its identities was stored.
            author = if (uuid == null && discord == null) null else StaffRef(name, uuid, discord),
            authorName = name,
            body = string("body"),
            discordMessageId = longOrNull("discord_message_id"),
            createdAt = instant("created_at"),
        )
    }
}
