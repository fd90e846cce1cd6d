package com.fenvaro.screen.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/**
 * Base of the fragments written with a view binding (the settings page of another version imports
 * it as BaseFragment; the live BaseFragment has no binding). The binding is the fragment's view;
 * once it is created the views are set up, then the data.
 */
abstract class BindingBaseFragment<VB : ViewBinding> : Fragment() {

    lateinit var binding: VB

    abstract fun onCreateBinding(layoutInflater: LayoutInflater, container: ViewGroup?): VB

    open fun initView() {
    }

    open fun initData() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = onCreateBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }
}
