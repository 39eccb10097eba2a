/*
 * Contract for actors: take actions and report results to one callback.
 */
package io.coda.pods

interface PodActorInterface<Action, Result> {
    val initialResult: Result

    fun perform(action: Action)

    fun onResult(callback: (Result) -> Unit)

    fun start()
}
