/*
 * Fragment that lists hosts in a spinner under a toolbar and turns user input into switcher
 * actions. Spinner selections send ChangeHost, the toolbar's done item sends Done, and the back
 * key sends Back. Each result from the actor reaches render, which refills the spinner and
 * reselects the pending host.
 */
package io.coda.codaapp.EnvSwitcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.Toolbar
import io.coda.codaapp.R
import io.coda.pods.PodFragment

class EnvSwitcherView: PodFragment<EnvSwitcherResult, EnvSwitcherAction>(), AdapterView.OnItemSelectedListener,
    Toolbar.OnMenuItemClickListener {

    override val key: String = EnvSwitcherPod.key
    private lateinit var adapter: ArrayAdapter<HostItem>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_env_switcher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).title = "Switch Environments"
        requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_env_switcher)
        requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener(this)

        // The adapter starts empty and only render fills it; render touching the lateinit adapter
        // before this line would throw.
        adapter = ArrayAdapter<HostItem>(requireContext(), android.R.layout.simple_spinner_item)
        val spinner = requireView().findViewById<Spinner>(R.id.env_spinner)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = this
    }

    override fun onBackPressed(): Boolean {
        send(EnvSwitcherAction.Back())
        return true
    }

    override fun render(model: EnvSwitcherResult) {
        super.render(model)
        adapter.clear()
        val items = model.allHosts.map { HostItem(it) }
        adapter.addAll(items)
        adapter.notifyDataSetChanged()
        // The position comes from CodaHost equality: with hosts [a, b, c] and host b it is 1, and
        // a host missing from the list gives -1.
        val position = model.allHosts.indexOf(model.host)
        // A selection set here can reach onItemSelected and echo ChangeHost back to the actor with
        // the same host.
        requireView().findViewById<Spinner>(R.id.env_spinner).setSelection(position)
    }

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // getItem may return null, and in that case nothing is sent.
        val item = adapter.getItem(position)
        if (item != null) {
            send(EnvSwitcherAction.ChangeHost(item.host))
        }
    }

    /**
     * An empty selection leaves the actor's pending host as it was.
     */
    override fun onNothingSelected(parent: AdapterView<*>) { return }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            send(EnvSwitcherAction.Done())
            return true
        }
        return false
    }
}
