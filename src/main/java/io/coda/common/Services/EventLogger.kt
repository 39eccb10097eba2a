/*
 * Contract for an event sink; a false result makes StandardEventTracker queue the event again.
 */
package io.coda.common.Services

interface EventLogger {
    fun log(event: Event): Boolean
}
