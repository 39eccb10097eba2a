/*
 * Keeps the landing layout's title and sign-in button text in step with the view model's
 * observable result. Setting vm observes result in slot 0 and schedules a rebind, any change to it
 * marks the binding dirty, and executeBindings picks the offline or welcome strings from
 * isOfflineOrChecking.
 */
package io.coda.codaapp.databinding

import android.view.View
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import io.coda.codaapp.LandingPageViewModel
import io.coda.codaapp.R
import io.coda.viewcomponents.CodaButton

/**
 * Binding of fragment_landing_page (no data binding compiler here): the title and the sign-in
 * button follow vm.result.
 */
class FragmentLandingPageBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 1) {

    /**
     * Starts true, so a bind is reported as pending before the first pass; hasPendingBindings
     * reads it and executeBindings clears it.
     */
    private var dirty = true

    var vm: LandingPageViewModel? = null
        set(value) {
            field = value
            // Points observation slot 0, the single slot reserved in the constructor, at the new
            // model's result.
            updateRegistration(0, value?.result)
            invalidateAll()
        }

    init {
        setRootTag(root)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        dirty = true
        return true
    }

    override fun setVariable(variableId: Int, value: Any?): Boolean = false

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean = dirty

    override fun executeBindings() {
        dirty = false
        // With no model or no result yet, nothing is set, and the views keep what they already
        // show.
        val result = vm?.result?.get() ?: return
        val offline = result.isOfflineOrChecking
        root.findViewById<TextView>(R.id.title).setText(
            if (offline) R.string.landing_title_offline else R.string.landing_title_welcome)
        root.findViewById<CodaButton>(R.id.sign_in_button).text =
            root.context.getString(if (offline) R.string.check_connection else R.string.sign_in)
    }
}
