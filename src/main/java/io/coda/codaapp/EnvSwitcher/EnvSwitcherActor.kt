/*
 * Holds a pending host choice and applies it to the session only when Done arrives. ChangeHost
 * overwrites the pending host, Done switches the session host if it differs, and Back reports no
 * change without applying it. Both Done and Back tell the delegate whether the host changed.
 */
package io.coda.codaapp.EnvSwitcher

import io.coda.codaapp.Session.CodaHost
import io.coda.codaapp.Session.SessionProvider
import io.coda.pods.PodActor

class EnvSwitcherActor(val sessionProvider: SessionProvider): PodActor<EnvSwitcherAction, EnvSwitcherResult>() {
    override val initialResult: EnvSwitcherResult = EnvSwitcherResult(sessionProvider.validHosts, sessionProvider.host)
    private var currentHost: CodaHost = sessionProvider.host

    var delegate: EnvSwitcherDelegate? = null

    override fun perform(action: EnvSwitcherAction) {
        when (action) {
            is EnvSwitcherAction.ChangeHost -> {
                currentHost = action.host
            }
            is EnvSwitcherAction.Done -> {
                val didChange = currentHost != sessionProvider.host
                if (didChange) {
                    sessionProvider.changeHost(currentHost)
                }

                delegate?.finished(didChange)
            }
            is EnvSwitcherAction.Back -> {
                delegate?.finished(false)
            }
        }

        // Sent after every action, including Done and Back, so the view re-renders with the
        // pending host.
        val result = EnvSwitcherResult(sessionProvider.validHosts, currentHost)
        send(result)
    }
}
