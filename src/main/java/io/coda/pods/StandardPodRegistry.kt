package io.coda.pods

class StandardPodRegistry : PodRegistry {

    companion object {
        val shared = StandardPodRegistry()
    }

    private var pods: MutableMap<String, Pod<*, *>> = mutableMapOf()

    override fun <T : Pod<*, *>> get(key: String): T? {
        @Suppress("UNCHECKED_CAST")
        return pods[key] as? T
    }

    override fun <T : Pod<*, *>> set(key: String, value: T?) {
        // Tell the old pod to disconnect from its view, cleanup
        val oldPod = pods[key]
        oldPod?.disconnectView()

        // Register the new pod in the registry
        pods.remove(key)
        // Setting the same pod again keeps it registered but leaves it disconnected from its view,
        // and it is not cleaned up.
        value?.let { pods[key] = value }

        // Cleanup after the new pod takes the place of the old one
        if (value !== oldPod) oldPod?.cleanup()
    }

    override fun <T : Pod<*, *>> ensuredGet(key: String): T {
        @Suppress("UNCHECKED_CAST")
        return pods[key] as? T ?: throw RuntimeException("No pod found for key $key. Did you call 'set'?")
    }

    /**
     * Nothing happens when no pod is registered under the view's key, so connecting before set is
     * a silent no-op.
     */
    override fun <M : Any, E : Any> connectView(view: PodViewInterface<M, E>) {
        @Suppress("UNCHECKED_CAST")
        (get<Pod<*, *>>(view.key) as? Pod<E, M>)?.connectView(view)
    }

    override fun disconnectView(view: PodViewInterface<*, *>) {
        (get<Pod<*, *>>(key = view.key))?.disconnectView()
    }

    fun updateServices(services: PodServices) {
        pods.forEach { it.value.services = services }
    }

    fun cleanup() {
        // Only services are detached. Pods stay registered and keep their connected views.
        pods.values.forEach { it.services = null }
    }
}
