/*
 * Shows one report's details in an inventory menu and turns each button into a staff action on
 * that report. `available` hides buttons by report status and the viewer's permissions, and
 * `onAction` dispatches the rest. Most actions run through `act`, directly or after `askNoteThen`
 * collects a chat note. `act` runs the staff call in a coroutine on the main dispatcher, logs and
 * messages any failure, and then reopens the menu. The menu has no list entries of its own; only
 * the reported player's head fills its dynamic slots, using tags computed once.
 */
package dev.brimedor.koban.menu

import dev.brimedor.koban.KobanCore
import dev.brimedor.koban.command.Permissions
import dev.brimedor.koban.config.MenuAction
import dev.brimedor.koban.config.MenuLayout
import dev.brimedor.koban.config.ReportViewConfig
import dev.brimedor.koban.domain.report.Outcome
import dev.brimedor.koban.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import dev.brimedor.koban.platform.Messenger
import dev.brimedor.koban.service.ReportDetails

import java.util.concurrent.CancellationException
import java.util.logging.Level

import kotlinx.coroutines.launch

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.inventory.ClickType

/** One report's detail page. Everything a staff member can do to a report, in one place. */
class ReportViewMenu(
    viewer: Player,
    private val core: KobanCore,
    private val details: ReportDetails,
    private val back: (() -> Unit)?,
) : LayoutMenu<Unit>(viewer, core.menuUi) {

    val report
        get() = details.report

    override val layout: MenuLayout
        get() = config.layout

    private val config: ReportViewConfig
        get() = core.config.menus.view

    /**
     * No entries are loaded, so `button` only ever maps `Unit` to a filler item and the page is
     * built from the layout's fixed buttons and dynamic slots.
     */
    override fun load() = emptyList<Unit>()

    override fun button(entry: Unit) = MenuButton(ui.filler())

    /** Built once: nothing below changes while the menu is open. */
    private val cachedTags: List<TagResolver> by lazy {
        // With no claim the safe calls yield null, which never equals the viewer's UUID, so `mine`
        // is false.
        val mine = report.claim?.by?.minecraft == viewer.uniqueId
        // Example: a report claimed by another staff member gets "view.claim-take-over", and an
        // unclaimed one gets "view.claim".
        val claimLabel = when {
            mine -> "view.claim-release"
            report.claim != null -> "view.claim-take-over"
            else -> "view.claim"
        }
        core.presenter.details(details) +
            Messenger.component("claim-action", core.messenger.component(claimLabel))
    }

    override fun tags(): List<TagResolver> = cachedTags

    override fun renderDynamic(slots: List<Int>) {
        // Returning early skips building the head and the offline-player lookup when the layout
        // has no dynamic slots.
        if (slots.isEmpty()) return
        val tags = tags().toTypedArray()
        // One head item is built and placed into every dynamic slot.
        val head = ItemBuilder(Material.PLAYER_HEAD)
            .name(ui.text(config.head.name, *tags))
            .lore(ui.lines(config.head.lore, *tags))
            .head(Bukkit.getOfflinePlayer(report.reported.uuid))
            .build()
        for (slot in slots) set(slot, head)
    }

    override fun available(action: MenuAction): Boolean {
        // Example: for a report whose status is not active, CLAIM, RESOLVE and DISMISS are hidden
        // and REOPEN is shown, given the RESOLVE permission.
        val open = report.status.isActive
        return when (action) {
            MenuAction.TELEPORT -> report.location != null && viewer.hasPermission(Permissions.TELEPORT)
            MenuAction.CLAIM -> open && viewer.hasPermission(Permissions.CLAIM)
            MenuAction.NOTE -> viewer.hasPermission(Permissions.NOTE)
            MenuAction.RESOLVE, MenuAction.RESOLVE_NO_ACTION, MenuAction.DISMISS ->
                open && viewer.hasPermission(Permissions.RESOLVE)
            MenuAction.REOPEN -> !open && viewer.hasPermission(Permissions.RESOLVE)
            MenuAction.HISTORY -> viewer.hasPermission(Permissions.HISTORY)
            // The back button appears only when the opener passed a callback.
            MenuAction.BACK -> back != null
            else -> super.available(action)
        }
    }

    override fun onAction(action: MenuAction, click: ClickType) {
        val staff = core.staffActions
        val id = report.id
        when (action) {
            // Teleport closes the inventory before moving the viewer and does not reopen the menu
            // afterwards.
            MenuAction.TELEPORT -> core.scope.launch(core.main) {
                viewer.closeInventory()
                staff.teleport(viewer, report)
            }
            MenuAction.CLAIM -> act { staff.toggleClaim(viewer, id) }
            // The note prompt is required here, yet a null answer is still ignored rather than
            // saved.
            MenuAction.NOTE -> askNoteThen("staff.note-ask", optional = false) { note ->
                if (note != null) staff.note(viewer, id, note)
            }
            MenuAction.RESOLVE -> askNoteThen("staff.resolve-ask", optional = true) { note ->
                staff.resolve(viewer, id, Outcome.ACTION_TAKEN, note)
            }
            MenuAction.RESOLVE_NO_ACTION -> askNoteThen("staff.resolve-ask", optional = true) { note ->
                staff.resolve(viewer, id, Outcome.NO_ACTION, note)
            }
            MenuAction.DISMISS -> askNoteThen("staff.dismiss-ask", optional = true) { note ->
                staff.dismiss(viewer, id, note)
            }
            MenuAction.REOPEN -> act { staff.reopen(viewer, id) }
            MenuAction.HISTORY -> core.staffMenus.openHistory(viewer, report.reported)
            MenuAction.BACK -> back?.invoke()
            MenuAction.REFRESH -> reopen()
            else -> super.onAction(action, click)
        }
    }

    /** Re-open the report menu so it reflects anything that just changed. */
    fun reopen() = core.staffMenus.openReport(viewer, report.id, back)

    /** Run [block], reporting failures, then re-open this menu if the viewer is still online. */
    private fun act(block: suspend () -> Unit) {
        core.scope.launch(core.main) {
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                core.logger.log(Level.SEVERE, "Could not change report ${report.id}", cause)
                core.messenger.send(viewer, "command.error")
            }
            // The menu reopens after both success and a logged failure, but not for a viewer who
            // has gone offline.
            if (viewer.isOnline) reopen()
        }
    }

    /**
     * Asks the viewer for a note, then runs [then] with it, or with null when it was skipped.
     * Cancelling re-opens the menu.
     */
    private fun askNoteThen(
        key: String,
        optional: Boolean,
        then: suspend (String?) -> Unit,
    ) {
        core.prompts.ask(
            viewer,
            key,
            Messenger.tag("id", report.id),
            Messenger.tag("player", report.reported.name),
            timeout = core.config.core.flow.detailsTimeout,
            optional = optional,
        ) { answer ->
            when (answer) {
                is ChatPrompts.Answer.Text -> act { then(answer.value) }
                ChatPrompts.Answer.Skipped -> act { then(null) }
                // Cancelling makes no staff call and only reopens the menu.
                ChatPrompts.Answer.Cancelled -> reopen()
            }
        }
    }
}
