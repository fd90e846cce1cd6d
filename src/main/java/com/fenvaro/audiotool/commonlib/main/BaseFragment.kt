package com.fenvaro.audiotool.commonlib.main

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

/**
 * Base of the tools' screens: the back key reaches [onBackPressed] while the screen's view
 * exists. By default back asks [showExitConfirmation], which goes back to the editor.
 */
abstract class BaseFragment : Fragment() {
    abstract fun getLogTag(): String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBackPressed()
            }
        })
    }

    open fun onBackPressed() {
        showExitConfirmation()
    }

    open fun showExitConfirmation() {
        navigateToEditor()
    }

    /** Back one screen; the first screen closes the activity. */
    open fun navigateToEditor() {
        if (!findNavController().navigateUp()) activity?.finish()
    }
}
