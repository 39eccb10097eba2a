/*
 * Connects the switcher actor to its parent web wrapper pod. On setup the pod becomes the actor's
 * delegate, and it forwards each finish, with its changed flag, to the parent's dismissSwitcher.
 */
package io.coda.codaapp.EnvSwitcher

import io.coda.codaapp.WebWrapper.WebWrapperPod
import io.coda.pods.Pod

class EnvSwitcherPod(override val actor: EnvSwitcherActor) : Pod<EnvSwitcherAction, EnvSwitcherResult>(actor), EnvSwitcherDelegate {
    companion object {
        val key = "EnvSwitcherPodKey"
    }

    var parent: WebWrapperPod? = null

    override fun setupPod() {
        super.setupPod()
        actor.delegate = this
    }

    override fun cleanup() {

    }

    override fun finished(didChange: Boolean) {
        parent?.dismissSwitcher(didChange)
    }
}
