package kotlinx.android.synthetic.main.fragment_web_wrapper

import android.webkit.WebView
import androidx.fragment.app.Fragment
import io.coda.codaapp.R
import io.coda.codaapp.WebWrapper.WebLoadingView

/**
 * The views of fragment_web_wrapper that WebWrapperView reads by id, as the synthetic views plugin
 * (Gradle only) would give them.
 */
val Fragment.webView: WebView
    get() = requireView().findViewById(R.id.webView)

val Fragment.webLoadingView: WebLoadingView
    get() = requireView().findViewById(R.id.webLoadingView)
