/*
 * Contract for registering a builder per pod class and building pods from it.
 */
package io.coda.pods

interface PodFactory {
    fun <T: Pod<*, *>> registerBuilder(podClass: Class<T>, builder: () -> T)

    fun <T: Pod<*, *>> build(podClass: Class<T>): T
}
