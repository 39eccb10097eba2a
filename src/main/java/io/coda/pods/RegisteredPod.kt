/*
 * Property delegate that reads and writes the pod at a fixed key; with no registry, reads give
 * null and writes are dropped.
 */
package io.coda.pods

import kotlin.reflect.KProperty

class RegisteredPod(val key: String, val registryGetter: () -> PodRegistry?) {
    operator fun <T : Pod<*, *>> getValue(thisRef: Any?, property: KProperty<*>): T? = registryGetter()?.get<T>(key)
    operator fun <T : Pod<*, *>> setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        registryGetter()?.set(key, value)
    }
}
