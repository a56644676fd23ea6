package dev.brimedor.koban.domain.report

/** Why a status command was refused — nothing changed. */
sealed interface Rejection {
    /** The actor has no known name to record. */
    data object NeedsIdentity : Rejection

    /** Claiming what they already hold. */
    data object AlreadyYours : Rejection

    /** Another staff member holds it. */
    data class ClaimedByOther(val name: String) : Rejection

    /** Unclaiming something nobody holds. */
    data object NotClaimed : Rejection

    /** Closing something already closed. */
    data object AlreadyClosed : Rejection

    /** Reopening something already open. */
    data object NotClosed : Rejection
}
