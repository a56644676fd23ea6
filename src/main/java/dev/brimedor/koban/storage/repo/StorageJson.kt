package dev.brimedor.koban.storage.repo

import kotlinx.serialization.json.Json

/**
 * The JSON stored in audit details and evidence payloads. Defaults are written out, so a stored
 * snapshot keeps its format even after [dev.brimedor.koban.domain.evidence.EvidenceSnapshot.FORMAT]
 * changes; keys a later version added are skipped on read.
 */
internal val storageJson: Json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
}
