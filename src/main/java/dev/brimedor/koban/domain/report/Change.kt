package dev.brimedor.koban.domain.report

/** The kinds of change a report can undergo. */
enum class Change { CLAIMED, TAKEN_OVER, UNCLAIMED, RESOLVED, DISMISSED, REOPENED }
