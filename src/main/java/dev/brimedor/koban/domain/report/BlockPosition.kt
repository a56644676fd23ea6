package dev.brimedor.koban.domain.report

/** A block in a world, shown to staff as `world x, y, z`. */
data class BlockPosition(
    val world: String,
    val x: Int,
    val y: Int,
    val z: Int,
) {
    override fun toString(): String = "$world $x, $y, $z"
}
