/*
 * Ties each menu action constant to a lowercase, hyphenated text id and resolves raw text back to
 * a constant by that id.
 */
package dev.brimedor.koban.config

enum class MenuAction(val id: String) {
    /**
     * Parsing "none" gives this constant, unlike unknown text, which gives null.
     */
    NONE("none"),
    CLOSE("close"),
    BACK("back"),
    PREVIOUS_PAGE("previous-page"),
    NEXT_PAGE("next-page"),
    STATUS("status"),
    CATEGORY("category"),
    PLAYER("player"),
    CLEAR_FILTERS("clear-filters"),
    REFRESH("refresh"),
    TELEPORT("teleport"),
    CLAIM("claim"),
    NOTE("note"),
    RESOLVE("resolve"),
    RESOLVE_NO_ACTION("resolve-no-action"),
    DISMISS("dismiss"),
    REOPEN("reopen"),
    HISTORY("history"),
    ;

    companion object {
        /**
         * Trims and lowercases the input first, so " Next-Page " yields NEXT_PAGE; an unmatched id
         * returns null.
         */
        fun parse(raw: String): MenuAction? =
            entries.firstOrNull { it.id == raw.trim().lowercase() }
    }
}
