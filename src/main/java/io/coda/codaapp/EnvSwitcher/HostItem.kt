/*
 * Wraps a host so the spinner's ArrayAdapter, which labels items with toString, shows the host's
 * name.
 */
package io.coda.codaapp.EnvSwitcher

import io.coda.codaapp.Session.CodaHost

internal class HostItem(val host: CodaHost) {
    override fun toString(): String {
        return host.name
    }
}
