package dev.brimedor.koban.domain.permission

/**
 * Maps role IDs to [StaffAction]s. Pure logic. A role granted ADMIN may perform every action.
 */
class RoleGate(grants: Map<StaffAction, Set<Long>>) {

    /**
     * Each set is copied, so later changes to the caller's sets leave grants unchanged.
     */
    private val rolesFor: Map<StaffAction, Set<Long>> =
        grants.mapValues { (_, ids) -> ids.toSet() }

    /**
     * True if the member holding [memberRoles] may perform [action]. VIEW is granted
     * to anyone with at least one staff role.
     */
    fun allows(memberRoles: Collection<Long>, action: StaffAction): Boolean {
        // A member with no roles is denied everything, including VIEW.
        if (memberRoles.isEmpty()) return false
        val roles = memberRoles.toSet()
        // ADMIN short-circuits every other check.
        if (anyGranted(roles, StaffAction.ADMIN)) return true
        if (anyGranted(roles, action)) return true
        // Roster visibility for any staff role.
        return action == StaffAction.VIEW && StaffAction.entries.any { it != StaffAction.VIEW && anyGranted(roles, it) }
    }

    /** Every action the member can perform. */
    fun allowed(memberRoles: Collection<Long>): Set<StaffAction> =
        StaffAction.entries.filterTo(mutableSetOf()) { allows(memberRoles, it) }

    /** The full set of roles referenced in the config. */
    val configuredRoles: Set<Long> get() = rolesFor.values.flatten().toSet()

    /**
     * Also true when grants has no entries at all.
     */
    fun isEmpty(): Boolean = rolesFor.values.all { it.isEmpty() }

    /**
     * An action missing from grants is granted to no role.
     */
    private fun anyGranted(roles: Set<Long>, a: StaffAction): Boolean =
        (rolesFor[a].orEmpty()).any { it in roles }
}
