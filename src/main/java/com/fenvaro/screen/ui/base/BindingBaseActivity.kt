package com.fenvaro.screen.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/**
 * Base of the screens written with a view binding (the recycle bin, the guide and the camera
 * dialog host; they import it as BaseActivity). The binding is inflated and set as content
 * first, then the window, the views, the data and the listeners are set up in that order.
 */
abstract class BindingBaseActivity<VB : ViewBinding> : AppCompatActivity() {

    lateinit var binding: VB

    abstract fun inflateBinding(layoutInflater: LayoutInflater): VB

    open fun setupWindow() {
    }

    open fun setupWindowInsets() {
    }

    open fun initView() {
    }

    open fun initData() {
    }

    open fun setupViews() {
    }

    open fun initListeners() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflateBinding(layoutInflater)
        setContentView(binding.root)
        setupWindow()
        setupWindowInsets()
        initView()
        initData()
        setupViews()
        initListeners()
    }
}
