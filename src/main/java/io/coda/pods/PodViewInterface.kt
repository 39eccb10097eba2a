package io.coda.pods

/**
 * key must match the registry key of the pod whose models this view renders.
 */
interface PodViewInterface<Model, Event> {

    // Properties
    val key: String

    // Functions

    // Pods use this to get events from their views
    fun onEvent(callback: (Event) -> Unit)

    // Pods use this to push view models to their components.
    fun render(model: Model)
}
