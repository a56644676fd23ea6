package dev.brimedor.koban.config

/**
 * Shape of one menu. Each entry of [rows] is one inventory row of legend
 * characters, top row first; [items] maps legend characters to their items.
 *
 * [contentChar] marks the slots where content items go.
 */
data class MenuLayout(
    val title: String,
    val rows: List<String>,
    val items: Map<Char, MenuItem>,
    val contentChar: Char?,
    /** Legend character marking the dynamic slots, if any. */
    val dynamicChar: Char?,
) {
    /**
     * Nine slots per row, so a three-row layout gives 27 slots.
     */
    val size: Int get() = rows.size * 9

    /** Inventory slots (row-major, 0..size-1) whose legend char is [c]. */
    fun slotsOf(c: Char): List<Int> = buildList {
        for ((row, line) in rows.withIndex()) {
            for ((col, chr) in line.withIndex()) {
                // Row-major index, e.g. row 2, column 4 gives slot 22.
                if (chr == c) add(row * 9 + col)
            }
        }
    }

    /**
     * A null contentChar yields no slots rather than an error.
     */
    val contentSlots: List<Int> get() = contentChar?.let(::slotsOf) ?: emptyList()

    val dynamicSlots: List<Int> get() = dynamicChar?.let(::slotsOf) ?: emptyList()

    companion object {
        /** Legend character for filler slots. */
        const val FILLER_CHAR: Char = '#'

        /** Legend character for empty slots. */
        const val EMPTY_CHAR: Char = ' '
    }
}
