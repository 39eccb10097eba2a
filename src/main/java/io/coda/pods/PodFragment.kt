/*
 * Fragment base that serves as a pod's view: it takes PodViewServices from its host context on
 * attach, connects to the registered pod by key on start, and disconnects on stop. Events leave
 * through the callback the pod installs with onEvent, and models arriving in render are cached as
 * currentModel for subclasses. The host context must implement PodViewServicesProvider, or
 * attaching fails.
 */
package io.coda.pods

import android.content.Context
import android.view.View
import android.view.animation.Animation

import androidx.fragment.app.Fragment

abstract class PodFragment<Model : Any, Event : Any> : Fragment(), PodViewInterface<Model, Event> {

  // Abstract

  // The registry connects this view to the pod registered under this key.
  abstract override val key: String

  // Overrides

  open fun onBackPressed() = false

  // Nav

  // Raise the view above the others for slide-in-up, slide-out-down and fade-out transitions,
  // otherwise keep it at the base level.
  override fun onCreateAnimation(
          transit: Int,
          enter: Boolean,
          nextAnim: Int,
  ): Animation? {
    view?.translationZ = if (setOf(
                            R.anim.slide_in_up,
                            R.anim.slide_out_down,
                            R.anim.fade_out,
                    ).contains(nextAnim)
    ) 1f else 0f

    return super.onCreateAnimation(transit, enter, nextAnim)
  }

  // Pod

  private var callback: (Event) -> Unit = {
    throw RuntimeException("No listener registered. Be sure to call 'onEvent'")
  }

  private var currentModel: Model? = null

  // Views

  lateinit var podViewServices: PodViewServices

  // Lifecycle

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Throws if the context is not a provider, which guarantees podViewServices is set before
    // onStart and onStop use it.
    podViewServices = (context as? PodViewServicesProvider)?.services ?: throw RuntimeException(
            "Owning context needs to implement PodViewServices!"
    )
  }

  override fun onStart() {
    super.onStart()
    podViewServices.podRegistry.connectView(this)
  }

  override fun onStop() {
    super.onStop()
    podViewServices.podRegistry.disconnectView(this)
  }

  override fun onEvent(callback: (Event) -> Unit) {
    this.callback = callback
  }

  fun send(event: Event) {
    // Throws unless a connected pod has already installed its callback through onEvent.
    callback(event)
  }

  override fun render(model: Model) {
    currentModel = model
  }

  fun getCurrentModel() = currentModel

  protected fun setCurrentModel(currentModel: Model?) {
    this.currentModel = currentModel
  }
}
