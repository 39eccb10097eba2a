/*
 * Contract for accepting events and resending those held while no logger took them.
 */
package io.coda.common.Services

interface EventTracker {
    var logger: EventLogger?
    fun flushPendingEvents()
    fun trackEvent(event: Event)
}
