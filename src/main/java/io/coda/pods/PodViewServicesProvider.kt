/*
 * Implemented by a host context to hand PodViewServices to attached fragments.
 */
package io.coda.pods

interface PodViewServicesProvider {
    val services: PodViewServices
}
