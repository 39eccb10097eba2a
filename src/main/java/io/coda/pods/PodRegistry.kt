/*
 * Keyed store of pods that also routes view connections to the pod under the view's key.
 */
package io.coda.pods

interface PodRegistry {
    operator fun <T : Pod<*, *>> get(key: String): T?
    operator fun <T : Pod<*, *>> set(key: String, value: T?)

    fun <T: Pod<*, *>> ensuredGet(key: String): T
    fun <Model : Any, Event : Any> connectView(view: PodViewInterface<Model, Event>)
    fun disconnectView(podViewInterface: PodViewInterface<*, *>)
}
