package dev.brimedor.koban.domain.audit

/** The kind of thing recorded by an [AuditEntry]. */
enum class AuditAction {
    REPORT_CREATED,
    REPORT_MERGED,
    CLAIMED,
    TAKEN_OVER,
    UNCLAIMED,
    RESOLVED,
    DISMISSED,
    REOPENED,
    NOTE_ADDED,
    ACTION_EXECUTED,
    ACTION_FAILED,
    TELEPORTED,
    ACCOUNT_LINKED,
    ACCOUNT_UNLINKED,
    CONFIG_RELOADED,
}
