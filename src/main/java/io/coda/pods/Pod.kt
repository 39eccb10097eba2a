/*
 * Bridges one actor and at most one view: the actor's results are cached and rendered on the
 * connected view, and the view's events go to the actor's perform. setupPod must run before
 * results arrive or a view connects, since it seeds the cache from initialResult and registers the
 * result listener.
 */
package io.coda.pods

import android.util.Log

abstract class Pod<Action : Any, Result : Any>(open val actor: PodActorInterface<Action, Result>) {

    private lateinit var modelToSend: Result
    private var view: PodViewInterface<Result, Action>? = null

    var services: PodServices? = null

    open fun setupPod() {
        modelToSend = actor.initialResult

        actor.onResult {
            modelToSend = it
            sendViewModelIfNeeded()
        }
    }

    abstract fun cleanup()

    fun start() {
        actor.start()
    }

    private fun sendViewModelIfNeeded() {
        view?.let { view ->
            view.render(modelToSend)
        }
    }

    fun connectView(view: PodViewInterface<Result, Action>) {
        Log.d("Pod", "Starting with view $view")
        this.view = view
        view.onEvent { actor.perform(it) }
        // Renders the cached model at once, so a view that connects late still sees the latest
        // result.
        sendViewModelIfNeeded()
    }

    fun disconnectView() {
        Log.d("Pod", "Stopping")
        view = null
    }

    fun registeredPod(key: String) = RegisteredPod(key) { services?.podRegistry }

}
