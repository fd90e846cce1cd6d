/*
 * Inflates a fragment's layout from getLayoutId in onCreateView, then runs the open init hooks in
 * a fixed order once the view exists: arguments, view, data, listeners, after-view work and
 * observers.
 */
package com.fenvaro.screen.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    open fun initArguments() {
    }

    abstract fun getLayoutId(): Int

    open fun initView() {
    }

    open fun initListener() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initArguments()
        initView()
        initData()
        initListener()
        initAfterView()
        initObserver()

    }
    open fun initAfterView() {
    }
    open fun initObserver() {
    }
    open fun initData() {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
