/*
 * Outcomes of adding a note: the added note, or one of three refusals.
 */
package dev.brimedor.koban.service

import dev.brimedor.koban.domain.report.Note

sealed interface NoteResult {
    data class Added(val note: Note) : NoteResult
    data object NotFound : NoteResult
    data object Duplicate : NoteResult
    data object Empty : NoteResult
}
