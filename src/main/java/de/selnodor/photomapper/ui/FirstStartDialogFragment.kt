/*
 * Shows a first-start intro dialog: a ViewPager of pages, a TabLayout linked to it and a single
 * button. showIfNeeded opens the dialog over a fragment, which becomes its target, when the intro
 * flag is unset or debug mode is on. Each button press moves to the next page. On the last tab the
 * press saves the flag, dismisses the dialog and calls the target's onIntroCompleted if the target
 * implements IntroCompletedListener. A tab listener switches the button text between "next" and
 * "OK" depending on whether the last tab is selected.
 */
package de.selnodor.photomapper.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.selnodor.photomapper.App
import de.selnodor.photomapper.R
import de.selnodor.photomapper.settings.AppPreferences

class FirstStartDialogFragment : DialogFragment() {
    
    private fun getIntroListener(): IntroCompletedListener? {
        // Returns null when there is no target or it does not implement the interface, and then
        // completion notifies no one.
        return if(targetFragment is IntroCompletedListener) targetFragment as IntroCompletedListener else null
    }
    
    private fun advanceOrFinish() {
        // Last-page test: with 3 tabs, position 2 equals 3 - 1 and finishes the intro, while
        // positions 0 and 1 advance.
        if(requireView().findViewById<TabLayout>(R.id.first_start_tabs).selectedTabPosition == requireView().findViewById<TabLayout>(R.id.first_start_tabs).tabCount - 1) {
            // The flag is saved before dismissing, so later showIfNeeded calls skip the dialog
            // unless debug mode is on.
            App.getInstance(requireContext()).settings.setIntroShown(true)
            dismiss()
            getIntroListener()?.onIntroCompleted()
        } else {
            val viewPager = requireView().findViewById<ViewPager>(R.id.first_start_pager)
            // Scrolls smoothly to the next page; the linked tabs follow and fire onTabSelected,
            // which updates the button text.
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
        }
    }
    
    private fun setupPager() {
        val viewPager = requireView().findViewById<ViewPager>(R.id.first_start_pager)
        viewPager.adapter = IntroPagerAdapter(context)
        // Creates one tab per adapter page and keeps the tab and page selection in sync.
        requireView().findViewById<TabLayout>(R.id.first_start_tabs).setupWithViewPager(viewPager)
        requireView().findViewById<TabLayout>(R.id.first_start_tabs).addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) { }

            override fun onTabUnselected(tab: TabLayout.Tab) { }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val selected = tab.position
                // Uses the same last-tab test as advanceOrFinish.
                val isLast =  selected == requireView().findViewById<TabLayout>(R.id.first_start_tabs).tabCount -1
                requireView().findViewById<Button>(R.id.first_start_button_ok).setText(if(isLast) R.string.alert_ok else R.string.first_start_button_next)
            }
        })
    }

    interface IntroCompletedListener {
        fun onIntroCompleted()
    }

    companion object {
        fun showIfNeeded(fragment: Fragment): Boolean {
            // isIntroShown is asserted non-null, so a null value throws here. With DEBUG_ENABLED
            // the intro is shown every time.
            val show = App.getInstance(fragment.requireContext()).settings.isIntroShown!!.not() || AppPreferences.DEBUG_ENABLED
            if(show) {
                val dialogFragment = FirstStartDialogFragment()
                // getIntroListener checks this target; the request code 1234 is not read within
                // this class.
                dialogFragment.setTargetFragment(fragment, 1234)
                dialogFragment.show(fragment.requireActivity().supportFragmentManager, "FirstStartDialogFragment")
            }
            // Tells the caller whether the intro was opened.
            return show
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(activity).inflate(R.layout.dialog_first_start, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Back presses and outside taps cannot close the dialog, so it is closed only by code such
        // as advanceOrFinish.
        isCancelable = false
        setupPager()
        requireView().findViewById<Button>(R.id.first_start_button_ok).setOnClickListener { advanceOrFinish() }
    }
    
    override fun getTheme(): Int {
        return R.style.Theme_AppCompat_Light_Dialog
    }
}
