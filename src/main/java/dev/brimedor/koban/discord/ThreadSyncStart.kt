package dev.brimedor.koban.discord

import kotlinx.coroutines.channels.Channel

/**
 * Processes each task from [fresh] in arrival order. An update's report is removed from
 * `queuedUpdates` before the task runs.
 */
internal suspend fun ThreadSync.processFresh(fresh: Channel<ThreadSync.Task>) {
    // Suspends for each task and ends only once the channel is closed.
    for (task in fresh) {
        if (task is ThreadSync.Task.Update) queuedUpdates.remove(task.id)
        process(task)
    }
}
