/*
 * Shows the landing page: it inflates a data-bound layout with a fragment-scoped
 * LandingPageViewModel, turns button taps into LandingPageAction messages, and loops a sideways
 * scroll of two character images. Each render call first starts a delayed transition on the root
 * layout, then stores the model in the view model's result and rewrites the constraints for that
 * state. The transition must begin before anything changes, so that the swap in text, buttons and
 * layout is animated rather than instant.
 */
package io.coda.codaapp.LandingPage

import android.animation.AnimatorInflater
import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.transitionseverywhere.ChangeText
import com.transitionseverywhere.Crossfade
import io.coda.codaapp.LandingPageViewModel
import io.coda.codaapp.R
import io.coda.codaapp.databinding.FragmentLandingPageBinding
import io.coda.pods.PodFragment
import io.coda.viewcomponents.CodaButton

private val TAG: String = LandingPageView::class.java.simpleName

class LandingPageView: PodFragment<LandingPageResult, LandingPageAction>() {
    override val key = LandingPagePod.key

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is inflated with attachToRoot false because the fragment returns its root
        // and the framework attaches it.
        val binding = DataBindingUtil.inflate<FragmentLandingPageBinding>(inflater, R.layout.fragment_landing_page, container, false)
        // This is scoped to the fragment, so render gets this same instance back and its result
        // field drives the bound layout.
        val vm = ViewModelProviders.of(this).get(LandingPageViewModel::class.java)
        binding.vm = vm
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

         view.findViewById<CodaButton>(R.id.sign_in_button).setOnClick{
             // Only the Online model logs in; any other state, LoggingIn and SplashScreen
             // included, asks for a new connection check instead.
             if(getCurrentModel() == LandingPageResult.Online)
                 send(LandingPageAction.LoginPressed())
             else {
                 send(LandingPageAction.CheckConnectionPressed())
             }
        }

        view.findViewById<CodaButton>(R.id.intro_video_button).setOnClick {
            val uri = Uri.parse(getString(R.string.intro_video_url))
            send(LandingPageAction.PlayVideo(uri))
        }
        view.findViewById<CodaButton>(R.id.try_examples_button).setOnClick {
            send(LandingPageAction.TryExamplesPressed())
        }

        // Without LinkMovementMethod, links in the terms text would show but would not react to
        // taps.
        view.findViewById<TextView>(R.id.tos).movementMethod = LinkMovementMethod.getInstance()

        // The width is set to the drawable's intrinsic pixel width, and characters_2 copies the
        // width of characters_1, so the two tiles match.
        view.findViewById<ImageView>(R.id.characters_1).apply {
            layoutParams.width = drawable.intrinsicWidth
        }
        view.findViewById<ImageView>(R.id.characters_2).apply {
            layoutParams.width = view.findViewById<ImageView>(R.id.characters_1).drawable.intrinsicWidth
        }

        val imageBG = view.findViewById<ImageView>(R.id.characters_1)
        val imageBG2 = view.findViewById<ImageView>(R.id.characters_2)

        // The cast and the Float read in the listener require the animator resource to produce
        // float values.
        val imageAnim = AnimatorInflater.loadAnimator(context, R.animator.character_animator) as ValueAnimator

        imageAnim.apply {
            // Scroll both character images side by side by the scaled width of the first one
            addUpdateListener { anim ->
                val offset : Float = (anim.animatedValue as Float) * if(imageBG.measuredHeight > 0) ((imageBG.drawable.intrinsicWidth * imageBG.measuredHeight)/imageBG.drawable.intrinsicHeight).toFloat() else 0f
                // The step width is the first image's width scaled to its measured height, with
                // integer division before toFloat. With a 400x200 drawable, a height of 300 and a
                // value of 0.5, the width is 600 and the offset is 300. Until layout the height is
                // 0, so nothing moves.
                imageBG.translationX = -offset
                // The second image trails by exactly one scaled width, here 600 - 300 = 300, so
                // the pair tiles without a gap.
                imageBG2.translationX = -offset + if(imageBG.measuredHeight > 0) ((imageBG.drawable.intrinsicWidth * imageBG.measuredHeight)/imageBG.drawable.intrinsicHeight).toFloat() else 0f
            }
        }.start()
    }

    override fun render(model: LandingPageResult) {
        super.render(model)
        // This runs before any change so that the transition records the current state as its
        // starting point.
        setupTransition()
        ViewModelProviders.of(this).get(LandingPageViewModel::class.java).result.set(model)
        updateConstraints(model)
    }

    private fun updateConstraints(model: LandingPageResult) {
        // Both casts assume these views sit directly inside a ConstraintLayout and will throw
        // otherwise.
        val buttonsLayoutParams = requireView().findViewById<ConstraintLayout>(R.id.bottom_content).layoutParams as ConstraintLayout.LayoutParams
        val logoLayoutParams = requireView().findViewById<ImageView>(R.id.logo).layoutParams as ConstraintLayout.LayoutParams

        when (model) {
            LandingPageResult.SplashScreen -> {
                // UNSET clears a constraint; SplashScreen pins the buttons' top to the parent's
                // bottom, below the visible area.
                buttonsLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                buttonsLayoutParams.topToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                logoLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                logoLayoutParams.height  = resources.getDimension(R.dimen.logo_height_large).toInt()
            }
            // Online and LoggingIn anchor the buttons to the parent's bottom so they come into
            // view, and free the logo's bottom edge.
            LandingPageResult.Online, LandingPageResult.LoggingIn -> {
                buttonsLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                buttonsLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                logoLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                logoLayoutParams.height  = resources.getDimension(R.dimen.logo_height_large).toInt()
            }
            // These states use the same button placement as Online but a small logo.
            LandingPageResult.Offline, LandingPageResult.CheckingConnection -> {
                buttonsLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                buttonsLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET
                logoLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
                logoLayoutParams.height  = resources.getDimension(R.dimen.logo_height_small).toInt()
            }
        }
        // The params are changed in place, so layout must be requested for the changes to apply
        // and for the pending transition to capture the end state.
        requireView().findViewById<ConstraintLayout>(R.id.bottom_content).requestLayout()
        requireView().findViewById<ConstraintLayout>(R.id.landing_page_root_layout).requestLayout()
    }

    private fun setupTransition() {
        val changeText =
            ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_OUT_IN).addTarget(
                requireView().findViewById<TextView>(R.id.title)
            )

        // Crossfade is aimed at the three buttons so changes to their look fade across, and
        // RESIZE_BEHAVIOR_NONE leaves their size out of it.
        val changeImage =
            Crossfade().setResizeBehavior(Crossfade.RESIZE_BEHAVIOR_NONE)
        .addTarget(requireView().findViewById<CodaButton>(R.id.sign_in_button))
        .addTarget(requireView().findViewById<CodaButton>(R.id.intro_video_button))
        .addTarget(requireView().findViewById<CodaButton>(R.id.try_examples_button))

        val fade = Fade(Fade.IN or Fade.OUT)
        val changeBounds = ChangeBounds()
        val transitionSet =
            TransitionSet().addTransition(changeText).addTransition(fade)
                .addTransition(changeBounds)
                .addTransition(changeImage)
                .setOrdering(TransitionSet.ORDERING_TOGETHER)

        val constraintLayout = requireView().findViewById<ConstraintLayout>(R.id.landing_page_root_layout)
        // The delayed transition captures the current scene now and animates toward whatever the
        // next layout pass produces in the root layout.
        TransitionManager.beginDelayedTransition(constraintLayout, transitionSet);
    }
}
