package dev.brimedor.koban.domain.evidence

import kotlinx.serialization.Serializable

/**
 * One player as seen at report time. An offline player carries only UUID and name.
 */
@Serializable
data class PlayerState(
    val uuid: String,
    val name: String,
    val online: Boolean,
    val world: String? = null,
    val x: Double? = null,
    val y: Double? = null,
    val z: Double? = null,
    val gameMode: String? = null,
    val health: Double? = null,
    val maxHealth: Double? = null,
    val ping: Int? = null,
    val clientBrand: String? = null,
)
