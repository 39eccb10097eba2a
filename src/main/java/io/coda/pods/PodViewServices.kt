/*
 * Services a view can reach: the pod registry and an event tracker.
 */
package io.coda.pods

import io.coda.common.Services.EventTracker

interface PodViewServices {

    // Reference

    val podRegistry: PodRegistry

    // Services

    val eventTracker: EventTracker
}
