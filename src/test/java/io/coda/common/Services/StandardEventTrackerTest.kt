/*
 * Checks that StandardEventTracker queues events until a logger accepts them. Flushes pass pending
 * events in order, and an event leaves the queue only when log returns true.
 */
package io.coda.common.Services

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StandardEventTrackerTest {
    @Test
    fun queuesUntilALoggerTakesThemInOrder() {
        val tracker = StandardEventTracker()
        val first = Event.AppLaunched("1", 1)
        val second = Event.AppLaunched("2", 2)
        tracker.trackEvent(first)
        var accepting = false
        val logged = mutableListOf<Event>()
        tracker.logger = object : EventLogger {
            // log reports whether it accepted the event; while accepting is false nothing is
            // taken, so both events stay queued for the next flush.
            override fun log(event: Event) = accepting.also { if (it) logged.add(event) }
        }
        tracker.trackEvent(second)
        tracker.flushPendingEvents()
        assertEquals(emptyList<Event>(), logged)
        accepting = true
        tracker.flushPendingEvents()
        assertEquals(listOf(first, second), logged)
        // A third flush logs nothing more, since accepted events were removed.
        tracker.flushPendingEvents()
        assertEquals(2, logged.size)
    }
}
