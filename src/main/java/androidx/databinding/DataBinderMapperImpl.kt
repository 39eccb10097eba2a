package androidx.databinding

import android.view.View
import io.coda.codaapp.R
import io.coda.codaapp.databinding.FragmentLandingPageBinding

/**
 * The mapper that DataBindingUtil loads by this name; the data binding compiler would generate it.
 * It knows the app's one bound layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        if (layoutId == R.layout.fragment_landing_page) FragmentLandingPageBinding(bindingComponent, view) else null

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: Array<out View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(id: Int): String? = null
}
