/*
 * Pairs a player name with a distance as a kotlinx-serializable value.
 */
package dev.brimedor.koban.domain.evidence

import kotlinx.serialization.Serializable

@Serializable
data class NearbyPlayer(val name: String, val distance: Double)
