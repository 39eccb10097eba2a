/*
 * Pod factory keyed by class name that wraps each builder so the built pod gets the current
 * services, then setupPod, then start, in that order. _services must be set before build, or the
 * services getter throws; build also throws for an unregistered class.
 */
package io.coda.pods

class StandardPodFactory : PodFactory {

    companion object {
        val shared = StandardPodFactory()
    }

    var _services: PodServices? = null
    val services get() = _services!!

    private var podBuilders: MutableMap<String, () -> Pod<*, *>> = mutableMapOf()

    override fun <T : Pod<*, *>> registerBuilder(podClass: Class<T>, builder: () -> T) {
        podBuilders[podClass.name] = {
            builder().apply {
                services = this@StandardPodFactory.services
                setupPod()
                start()
            }
        }
    }

    override fun <T : Pod<*, *>> build(podClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return podBuilders[podClass.name]?.invoke() as? T ?: throw RuntimeException("No pod builder registered for key ${podClass.name}")
    }

    fun cleanup() {
        _services = null
    }


}
