/*
 * Base actor whose initialResult and perform throw until overridden; send hands a result to the
 * listener set by onResult and throws if none was set.
 */
package io.coda.pods

abstract class PodActor<Action, Result> : PodActorInterface<Action, Result> {
    override val initialResult: Result
        get() = throw RuntimeException("initialResult Not implemented.")

    override fun perform(action: Action) {
        throw RuntimeException("perform(action:) Not implemented.")
    }

    private var callback: (Result) -> Unit = {
        throw RuntimeException("No listener registered. Be sure to call 'onResult'")
    }

    override fun onResult(callback: (Result) -> Unit) {
        this.callback = callback
    }

    fun send(result: Result) {
        callback(result)
    }

    /**
     * No-op unless a subclass overrides it.
     */
    override fun start() {

    }

}
