/*
 * Forwards events to the logger and queues any event that arrives while no logger is set or that
 * the logger rejects. Queued events are resent by flushPendingEvents.
 */
package io.coda.common.Services

import java.util.LinkedList
import java.util.Queue

class StandardEventTracker : EventTracker {
    override var logger: EventLogger? = null
    private val pendingMessages: Queue<Event> = LinkedList()

    override fun flushPendingEvents() {
        if (pendingMessages.isEmpty()) {
            return
        }

        // Takes a snapshot and clears the queue first, so events rejected again are requeued
        // instead of retried in the same loop; if one of three pending events fails, one stays
        // queued.
        val currentMessages = pendingMessages.toList()

        pendingMessages.clear()
        currentMessages.forEach { sendToLogger(it) }
    }

    override fun trackEvent(event: Event) {
        sendToLogger(event)
    }

    private fun sendToLogger(event: Event) {
        val logger = this.logger

        if (logger == null) {
            pendingMessages.add(event)
        } else if (!logger.log(event)) {
            pendingMessages.add(event)
        }
    }

    companion object {
        val shared: StandardEventTracker = StandardEventTracker()
    }
}
