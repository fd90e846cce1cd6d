/*
 * Shows the phone's Wi-Fi state, lists the cast devices that SearchDeviceViewModel finds, and
 * connects to the device the user taps. initView binds the views and the two device adapters,
 * initData starts the search, and initListener registers for network events and observes the view
 * model's LiveData streams. Devices in knownDevices go to the available list, devices in
 * newDevices go to the more list, and devices in removedDevices are dropped from both lists.
 * connectResult drives the loading popup; on success an interstitial ad is shown, then the screen
 * finishes with RESULT_OK. onNetWorkStateChange sets wifiConnected, which decides whether tapping
 * search does anything, and onResume calls it so the UI matches the current network.
 */
package com.fenvaro.ui.cast.ui.activity.search

import android.view.View
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.fenvaro.network_state.NetworkStateManager
import com.fenvaro.network_state.enums.NetworkState
import com.fenvaro.ui.cast.R
import com.fenvaro.ui.cast.base.BaseActivity
import com.fenvaro.ui.cast.widget.popup.ConnectLoadingPopup
import com.lxj.xpopup.core.BasePopupView
import adapter.DeviceAdapter
import event.Subscribe
import extension.AdUtils
import extension.DeviceListUtils
import manager.CastManager
import network.NetworkStateUtils
import transition.TransitionHelper
import util.IntentLauncher
import util.WifiUtils

/**
 * SearchDeviceActivity 投放页面
 */
class SearchDeviceActivity : BaseActivity(), View.OnClickListener {
    // wifi连接状态
    private lateinit var wifiLayout: LinearLayoutCompat
    private lateinit var wifiIv: AppCompatImageView
    private lateinit var wifiNameTv: AppCompatTextView
    private lateinit var wifiBgIv: AppCompatImageView
    private lateinit var wifiDescTv: AppCompatTextView

    // 搜索设备
    private lateinit var deviceListLayout: FrameLayout
    private lateinit var searchLayout: FrameLayout

    private val viewModel: SearchDeviceViewModel by viewModels()
    /**
     * Holds the popup opened when connectResult reports 0; it is dismissed when the result is -1
     * or 1.
     */
    private var loadingPopup: BasePopupView? = null
    /**
     * Set from the tapped row just before connect, so the loading popup can show which device is
     * being connected.
     */
    private var selectedDeviceName: String? = null
    /**
     * Written only by onNetWorkStateChange. It starts false, so search taps are ignored until a
     * network state has been applied.
     */
    private var wifiConnected = false

    // 连接动画需要使用到的控件
    private lateinit var connectContainerLayout: ConstraintLayout
    private lateinit var connectTipLayout: LinearLayoutCompat
    private lateinit var connectTopLayout: LinearLayoutCompat

    // 设备列表为空时的提示
    private lateinit var deviceAvailableNoTipTv: AppCompatTextView
    private lateinit var deviceMoreNoTipTv: AppCompatTextView

    private lateinit var connectDeviceAvailableListView: RecyclerView
    private lateinit var connectDeviceMoreListView: RecyclerView

    // 广告容器
    private lateinit var googleBottomAdFl: FrameLayout

    override fun getLayoutId(): Int {
        return R.layout.activity_search_device
    }

    override fun initView() {
        super.initView()
        wifiLayout = findViewById(R.id.wifi_layout)
        wifiIv = findViewById(R.id.wifi_iv)
        wifiNameTv = findViewById(R.id.wifi_name_tv)
        wifiBgIv = findViewById(R.id.wifi_bg_iv)
        wifiDescTv = findViewById(R.id.wifi_desc_tv)
        deviceListLayout = findViewById(R.id.device_list_layout)
        searchLayout = findViewById(R.id.search_layout)
        connectContainerLayout = findViewById(R.id.connect_container_layout)
        connectTipLayout = findViewById(R.id.connect_tip_layout)
        connectTopLayout = findViewById(R.id.connect_top_layout)
        deviceAvailableNoTipTv = findViewById(R.id.device_available_no_tip_tv)
        deviceMoreNoTipTv = findViewById(R.id.device_more_no_tip_tv)
        connectDeviceAvailableListView = findViewById(R.id.connect_device_available_list_view)
        connectDeviceMoreListView = findViewById(R.id.connect_device_more_list_view)
        googleBottomAdFl = findViewById(R.id.google_bottom_ad_fl)

        connectDeviceAvailableListView.layoutManager =
            DeviceListUtils.linearLayoutManager(connectDeviceAvailableListView)
        // Each bind shows the close-connect button only on the row whose deviceId equals
        // CastManager.device's deviceId. Tapping a row connects and passes the "clear_media_data"
        // intent extra, which defaults to true.
        connectDeviceAvailableListView.adapter =
            DeviceAdapter(R.layout.item_search_device) { view, castDevice, _ ->
                // 设备名称
                val friendlyName = castDevice.friendlyName
                view.findViewById<AppCompatTextView>(R.id.friendly_name_tv).text = friendlyName
                val castDeviceGetter = CastManager.device
                // Both branches set the button's visibility, so a recycled row that last showed
                // the connected device is reset to GONE.
                if (castDeviceGetter != null) {
                    val deviceId = castDevice.deviceId
                    val castDeviceId = CastManager.device?.deviceId
                    val closeConnectLayout =
                        view.findViewById<FrameLayout>(R.id.close_connect_layout)
                    if (deviceId == castDeviceId) {
                        closeConnectLayout.visibility = View.VISIBLE
                    } else {
                        closeConnectLayout.visibility = View.GONE
                    }
                } else {
                    view.findViewById<FrameLayout>(R.id.close_connect_layout).visibility =
                        View.GONE
                }
                view.setOnClickListener {
                    selectedDeviceName = friendlyName
                    viewModel.connect(castDevice, intent.getBooleanExtra("clear_media_data", true))
                }
                val closeConnectLayout = view.findViewById<FrameLayout>(R.id.close_connect_layout)
                // Disconnecting here only sets CastManager.device to null, hides this row's button
                // and shows a message; the view model is not called.
                closeConnectLayout.setOnClickListener {
                    CastManager.device = null
                    closeConnectLayout.visibility = View.GONE
                    showMessage(getString(R.string.cast2_screen_projection_interrupt))
                }

            }

        connectDeviceMoreListView.layoutManager =
            DeviceListUtils.linearLayoutManager(connectDeviceMoreListView)
        // Binds rows the same way as the available list, except that no listener is set on the
        // close-connect button.
        connectDeviceMoreListView.adapter =
            DeviceAdapter(R.layout.item_search_device) { view, castDevice, _ ->
                // 设备名称
                val friendlyName = castDevice.friendlyName
                view.findViewById<AppCompatTextView>(R.id.friendly_name_tv).text = friendlyName
                if (CastManager.device != null) {
                    val deviceId = castDevice.deviceId
                    val castDeviceId = CastManager.device?.deviceId
                    val closeConnectLayout =
                        view.findViewById<FrameLayout>(R.id.close_connect_layout)
                    if (deviceId == castDeviceId) {
                        closeConnectLayout.visibility = View.VISIBLE
                    } else {
                        closeConnectLayout.visibility = View.GONE
                    }
                } else {
                    view.findViewById<FrameLayout>(R.id.close_connect_layout).visibility =
                        View.GONE
                }
                view.setOnClickListener {
                    selectedDeviceName = friendlyName
                    viewModel.connect(castDevice, intent.getBooleanExtra("clear_media_data", true))
                }
            }

        // 获取Google底部横幅广告
        AdUtils.loadBannerAd(application, googleBottomAdFl)
    }

    override fun initData() {
        super.initData()
        // initSearch is given the lifecycle, and onNetWorkStateChange calls it again on every
        // Wi-Fi event.
        viewModel.initSearch(lifecycle)
    }

    override fun initListener() {
        super.initListener()
        // Lets the @Subscribe method below receive NetworkState events until onDestroy unregisters
        // this activity.
        NetworkStateManager.getDefault().register(this)

        wifiLayout.setOnClickListener(this)
        searchLayout.setOnClickListener(this)

        /**
         * 观察发现已获取设备数据
         */
        viewModel.knownDevices.observe(this) {
            // The list container is revealed at once, but the item is added 1000 ms later. Each
            // posted block captures its own emitted device.
            wifiDescTv.visibility = View.INVISIBLE
            // 判断DeviceListLayout状态
            showDeviceList()
            // 延时刷新RecyclerView数据
            deviceListLayout.postDelayed({
                // A device equal to CastManager.device is inserted at index 0, so the connected
                // device stays at the top; other devices are appended.
                if (CastManager.device == it) {
                    // 已连接设备放首位视图
                    DeviceListUtils.addItemAt(connectDeviceAvailableListView, 0, it)
                } else {
                    DeviceListUtils.addItem(connectDeviceAvailableListView, it)
                }
                updateAvailableListVisibility()
            }, 1000)
        }
        /**
         * 观察发现更多设备
         */
        viewModel.newDevices.observe(this) {
            wifiDescTv.visibility = View.INVISIBLE
            // 判断DeviceListLayout状态
            showDeviceList()
            // 延时刷新RecyclerView数据
            deviceListLayout.postDelayed({
                DeviceListUtils.addItem(connectDeviceMoreListView, it)
                updateMoreListVisibility()
            }, 1000)
        }
        /**
         * 观察设备丢失
         */
        viewModel.removedDevices.observe(this) {
            // The emission does not say which list held the device, so it is removed from both
            // lists and both empty tips are re-evaluated.
            DeviceListUtils.removeItem(connectDeviceAvailableListView, it)
            DeviceListUtils.removeItem(connectDeviceMoreListView, it)

            updateAvailableListVisibility()
            updateMoreListVisibility()
        }
        // 需要重新连接时的提示
        viewModel.refreshed.observe(this) {
            // Replaces the status text with a connect-again prompt and hides the device lists.
            wifiDescTv.text = getString(R.string.cast2_cast_to_device_connect_again)
            wifiDescTv.visibility = View.VISIBLE
            deviceListLayout.visibility = View.GONE
        }

        /**
         * 连接状态发生变化
         */
        viewModel.connectResult.observe(
            this
        ) { value: Int? ->
            // 连接失败
            if (value != null && value == -1) {
                loadingPopup?.dismiss()
                // 连接超时
                showMessage(getString(R.string.cast2_connect_timeout))
            } else if (value != null && value == 0) {
                // 正在连接
                loadingPopup =
                    ConnectLoadingPopup.create(this, selectedDeviceName) {
                        viewModel.cancelSearch()
                    }.show()
            } else if (value != null && value == 1) {
                // 连接成功记得关闭popup
                loadingPopup?.dismiss()
                // If getToolbar returns null, nothing is posted, so neither the ad nor
                // finishWithOk runs.
                getToolbar()?.postDelayed({
                    AdUtils.showInterstitialAd(this@SearchDeviceActivity) { finishWithOk() }
                }, 600)
            }
        }
    }

    override fun onClick(v: View?) {
        // Opens the system Wi-Fi picker. The listener is removed while on Wi-Fi, so this branch
        // runs only when Wi-Fi is not connected.
        if (v?.id == R.id.wifi_layout) {
            IntentLauncher.launch(
                this,
                "android.net.wifi.PICK_WIFI_NETWORK"
            )
        } else if (v?.id == R.id.search_layout) {
            // Without Wi-Fi, a search tap returns before any UI or search state changes.
            if (!wifiConnected) {
                // 如果网络未连接则不往下执行相关逻辑
                return
            }
            // 点击执行搜索设备
            wifiDescTv.text = getString(R.string.cast2_searching_loading)
            wifiDescTv.visibility = View.VISIBLE
            // 隐藏设备列表
            showConnectingLayout()
            // 清除可用设备列表和其他设备列表数据
            DeviceListUtils.clearItems(connectDeviceAvailableListView)
            DeviceListUtils.clearItems(connectDeviceMoreListView)
            // 重新搜索设备
            viewModel.refreshSearch()
        }
    }

    // 该方法是为了隐藏选择设备布局
    private fun showConnectingLayout() {
        // Re-anchors connectTipLayout's top to connectTopLayout's bottom. beginDelayedTransition
        // must run before applyTo so the constraint change is animated; the list is then hidden.
        val set = ConstraintSet()
        set.clone(connectContainerLayout)
        set.connect(connectTipLayout.id, ConstraintSet.TOP, connectTopLayout.id, ConstraintSet.BOTTOM)
        TransitionHelper.beginDelayedTransition(connectContainerLayout)
        set.applyTo(connectContainerLayout)
        deviceListLayout.visibility = View.GONE
    }

    // 该方法是为了显示选择设备布局
    private fun showDeviceList() {
        // The guard keeps every device emission after the first from restarting the transition
        // while the list is already visible.
        if (deviceListLayout.visibility != View.VISIBLE) {
            val set = ConstraintSet()
            set.clone(connectContainerLayout)
            // Anchors the tip below the device list, reversing the constraint set in
            // showConnectingLayout.
            set.connect(connectTipLayout.id, ConstraintSet.TOP, deviceListLayout.id, ConstraintSet.BOTTOM)
            TransitionHelper.beginDelayedTransition(connectContainerLayout)
            set.applyTo(connectContainerLayout)
            deviceListLayout.visibility = View.VISIBLE
        }
    }

    // 更新可用设备列表是否显示提示Tip
    private fun updateAvailableListVisibility() {
        // Example: once the last device is removed, itemCount is 0, so the list is hidden and the
        // empty tip is shown.
        if (DeviceListUtils.itemCount(connectDeviceAvailableListView) > 0) {
            connectDeviceAvailableListView.visibility = View.VISIBLE
            deviceAvailableNoTipTv.visibility = View.GONE
        } else {
            connectDeviceAvailableListView.visibility = View.GONE
            deviceAvailableNoTipTv.visibility = View.VISIBLE
        }
    }

    // 更新更多设备列表是否显示提示Tip
    private fun updateMoreListVisibility() {
        if (DeviceListUtils.itemCount(connectDeviceMoreListView) > 0) {
            connectDeviceMoreListView.visibility = View.VISIBLE
            deviceMoreNoTipTv.visibility = View.GONE
        } else {
            connectDeviceMoreListView.visibility = View.GONE
            deviceMoreNoTipTv.visibility = View.VISIBLE
        }
    }

    /**
     * 连接设备成功后，setResult(RESULT_OK)并返回
     */
    private fun finishWithOk() {
        // The result is set before going back, so the caller receives RESULT_OK when this screen
        // closes.
        setResult(RESULT_OK)
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initListener; the banner in googleBottomAdFl is
        // destroyed next.
        NetworkStateManager.getDefault().unregister(this)
        AdUtils.destroyBannerAd(application, googleBottomAdFl)
    }

    @Subscribe
    fun onNetWorkStateChange(networkState: NetworkState) {
        // Only NetworkState.WIFI counts as connected; any other state takes the not-connected
        // branch.
        if (networkState == NetworkState.WIFI) {
            wifiConnected = true
            // 隐藏WIFI连接状态描述
            wifiDescTv.visibility = View.INVISIBLE
            wifiBgIv.setImageResource(R.drawable.ic_circle_blue)
            wifiIv.setImageResource(R.drawable.ic_connect_wifi_white)
            wifiNameTv.text = WifiUtils.getWifiName(this)
            // While on Wi-Fi, tapping wifi_layout does nothing; the else branch restores the
            // listener.
            wifiLayout.setOnClickListener(null)
            // 重新执行一次搜索
            viewModel.initSearch(lifecycle)
        } else {
            wifiConnected = false
            // 显示WiFi连接状态描述
            wifiDescTv.visibility = View.VISIBLE
            // 隐藏DeviceListLayout
            deviceListLayout.visibility = View.GONE

            wifiBgIv.setImageResource(R.drawable.ic_circle_gray)
            wifiIv.setImageResource(R.drawable.ic_connect_wifi_black)
            wifiNameTv.text = getString(R.string.cast2_wifi_not_connected)
            wifiDescTv.text = getString(R.string.cast2_wifi_not_connected_desc)
            wifiLayout.setOnClickListener(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // 页面恢复时主动获取当前网络状态并刷新对应的UI
        onNetWorkStateChange(NetworkStateUtils.getNetworkState(this))
    }

    companion object
}
