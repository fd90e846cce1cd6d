/*
 * Shows the camera preview in a draggable, resizable floating window tagged "camera" and keeps it
 * in step with saved settings. Callers get one shared object from obtainInstance and call
 * initialize on it. initialize inflates the layout, reads lens, shape and filter from SizeSettings
 * and registers the settings receiver. When the controller's initialization future completes on
 * the main thread, it binds the controller: this shows the window, attaches a preview effect and
 * starts the lifecycle owner. Broadcasts then change shape and filter on the effect's processor,
 * touches toggle, auto-hide and resize the controls, and stopCamera unbinds, unregisters and
 * clears the shared object.
 */
package com.fenvaro.screen.ui.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.view.LifecycleCameraController
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.floatwindow2.FloatWindowManager2 as FloatingWindowManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.activity.CameraDialogActivity
import app.player.BroadcastSender
import common.CameraLifecycleOwner
import com.fenvaro.screen.ui.utils.getDimensionSafe
import effect.CameraSurfaceProcessor
import effect.SurfaceEffect
import app.util2.AndroidUtils
import settings.SizeSettings
import databinding.CameraXViewBinding
import kotlin.math.abs

/**
 * The Context-bearing binding and receiver live in a process-wide singleton, which is what the
 * suppressed StaticFieldLeak warning concerns. Most methods use the lateinit binding, so
 * initialize must run first.
 */
@SuppressLint("RestrictedApi", "ClickableViewAccessibility", "StaticFieldLeak")
class MyCameraXView {
    companion object {
        /**
         * Volatile so that the double-checked read in obtainInstance sees a fully built object
         * from any thread.
         */
        @Volatile
        private var instance: MyCameraXView? = null
        /**
         * Counts restarts after ERROR_CAMERA_DISABLED. It is capped at 3 and reset to 0 when the
         * camera reports OPEN. It sits in the companion so it survives the instance being cleared
         * by each restart.
         */
        private var retryCount = 0
        /**
         * Set true when setupViews shows the window and false by MoveAnimListener.onDismiss.
         * Setting value directly must happen on the main thread.
         */
        val statusLiveData = MutableLiveData<Boolean>()

        /**
         * True only while a window tagged "camera" exists and is showing. It does not check that
         * the window holds this object's view.
         */
        val isCameraActive: Boolean
            get() = if (FloatingWindowManager.get("camera") != null) FloatingWindowManager.get("camera").isShowing else false

        /**
         * Makes the next obtainInstance build a fresh object. stopCamera calls it after releasing
         * the controller.
         */
        fun clearInstance() {
            instance = null
        }

        /**
         * The unlocked read serves the common case. The second check inside the lock stops two
         * threads from each creating an object.
         */
        fun obtainInstance(): MyCameraXView {
            return instance ?: synchronized(this) {
                instance ?: MyCameraXView().also { instance = it }
            }
        }
    }

    /**
     * Inflated by initialize with no parent. Its root becomes the floating window's view.
     */
    lateinit var binding: CameraXViewBinding
    /**
     * Replaced in bindCameraController once destroyed, so each bind starts from an owner that can
     * still be started.
     */
    private var lifecycleOwner = CameraLifecycleOwner()
    /**
     * Null before initialize and after stopCamera. The init callback compares against it, so a
     * controller left over from an earlier initialize is never bound.
     */
    private var cameraController: LifecycleCameraController? = null
    /**
     * Recreated on every bind by updateEffects. The settings receiver pushes shape and filter into
     * whichever processor is current.
     */
    private lateinit var surfaceProcessor: CameraSurfaceProcessor
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT // 当前镜头方向
    private var captureUseCase: ImageCapture? = null // 用于拍照的用例
    /**
     * 0 in SizeSettings means no saved size, and setupViews then uses a quarter of the screen
     * width.
     */
    private var cameraSize = 0 // 窗口大小
    /**
     * The receiver sets 0 for rectangle and 1 for circle. refreshButtonPadding insets the buttons
     * for any nonzero value.
     */
    private var shape = 0 //窗口形状
    /**
     * The receiver maps 0 to 3 to none, bright, warm and dark.
     */
    private var filter = 0 // 画面滤镜

    /**
     * True between ACTION_DOWN and ACTION_UP on the resize handle. While true, toggleControls will
     * not hide the buttons.
     */
    private var isDragging = false
    /**
     * Raw screen coordinates of the last applied resize step. They move only when the size
     * changes, so the distance of a refused step keeps adding up.
     */
    private var lastTouchX = 0
    private var lastTouchY = 0
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * After each toggle, true means the buttons are hidden and false means they are shown. For
     * example, it starts false, and the first toggle in setupViews hides them and sets it true.
     */
    private var controlsVisible = false
    /**
     * Time of the last tap, lens switch or resize end. hideIfIdle hides the buttons only if more
     * than 2500 ms have passed since then.
     */
    private var lastInteractionTime = 0L
    /**
     * When true, toggleControls refuses to hide the buttons.
     */
    private var autoHideBlocked = false

    /**
     * 接收摄像头设置广播接收器
     */
    private val cameraSettingReceiver = object : BroadcastReceiver() {
        // Each recognized action stores the new shape or filter both here and in SizeSettings, and
        // a shape change also re-insets the buttons. Unrecognized actions change nothing but still
        // reach the update call below.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "camera_setting_rectangle" -> {
                        shape = 0
                        SizeSettings.setShape(shape)
                        refreshButtonPadding()
                    }

                    "camera_setting_circle" -> {
                        shape = 1
                        SizeSettings.setShape(shape)
                        refreshButtonPadding()
                    }

                    "camera_setting_none" -> {
                        filter = 0
                        SizeSettings.setFilter(0)
                    }

                    "camera_setting_bright" -> {
                        filter = 1
                        SizeSettings.setFilter(1)
                    }

                    "camera_setting_warm" -> {
                        filter = 2
                        SizeSettings.setFilter(2)
                    }

                    "camera_setting_dark" -> {
                        filter = 3
                        SizeSettings.setFilter(3)
                    }
                }
            }
            // Sends the current shape and filter to the processor made by the latest
            // updateEffects, for every intent received.
            surfaceProcessor.update(shape, filter)
        }
    }

    /**
     * Does not block. The controller is created here but bound only when its initialization future
     * completes on the main executor. Any saved lens value other than front is treated as back.
     */
    fun initialize(context: Context) {
        binding = CameraXViewBinding.inflate(LayoutInflater.from(context), null, false)
        lensFacing =
            if (SizeSettings.getLensFacing() != CameraSelector.LENS_FACING_FRONT) CameraSelector.LENS_FACING_BACK
            else CameraSelector.LENS_FACING_FRONT
        shape = SizeSettings.getShape()
        filter = SizeSettings.getFilter()
        val controller = LifecycleCameraController(context)
        // The identity check skips binding if stopCamera or a later initialize has cleared or
        // replaced cameraController before the future completed.
        controller.initializationFuture.addListener({
            if (cameraController === controller) {
                bindCameraController(context, controller)
            }
        }, ContextCompat.getMainExecutor(context))
        cameraController = controller
        registerCameraSettingReceiver(context)
        Log.d("xxx", "打开")
    }

    /**
     * Shows the window only when no camera window is showing. It then rebinds the controller with
     * capture use cases, a lens that exists, the preview effect and a live lifecycle owner.
     */
    private fun bindCameraController(
        context: Context,
        cameraController: LifecycleCameraController
    ) {
        // hasCamera needs an initialized controller, so this check runs here rather than in
        // initialize.
        if (!hasBackCamera() && !hasFrontCamera()) {
            Toast.makeText(
                context,
                context.getString(R.string.no_camera),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // A window still showing another view is removed first; one already showing this view is
        // kept, so a rebind does not stack a second floating window.
        if (isCameraActive && FloatingWindowManager.get("camera")?.view !== binding.root) {
            FloatingWindowManager.destroy("camera")
        }
        // Window setup and the status broadcast run only when no camera window is showing. A
        // rebind over this view's own window keeps its size and listeners.
        if (!isCameraActive) {
            setupViews(context)
            refreshButtonPadding()
        }

        // Unbinding first lets the use cases and selector change before the new bind.
        cameraController.unbind()
        cameraController.setEnabledUseCases(
            LifecycleCameraController.IMAGE_CAPTURE
                    or LifecycleCameraController.VIDEO_CAPTURE
        )

        // Falls back to the other lens when the requested one is absent and saves that choice. For
        // example, a saved front lens on a device with only a back camera becomes back.
        var cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        if (!cameraController.hasCamera(cameraSelector)) {
            if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                lensFacing = CameraSelector.LENS_FACING_BACK
                cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                SizeSettings.setLensFacing(CameraSelector.LENS_FACING_BACK)
            } else {
                lensFacing = CameraSelector.LENS_FACING_FRONT
                cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
                SizeSettings.setLensFacing(CameraSelector.LENS_FACING_FRONT)
            }
        }

        cameraController.cameraSelector = cameraSelector

        binding.previewView.controller = cameraController
        cameraController.isPinchToZoomEnabled = false
        cameraController.isTapToFocusEnabled = false
        // Installs a new processor on each bind, so later receiver updates go to this one.
        updateEffects()
        // The owner may have been stopped and destroyed by stopCamera. A fresh one is made because
        // a destroyed lifecycle cannot be started again.
        if (lifecycleOwner.isDestroyed()) {
            lifecycleOwner = CameraLifecycleOwner()
        }
        cameraController.bindToLifecycle(lifecycleOwner)
        lifecycleOwner.start()
        // When cameraInfo is null, camera state is not observed for this bind.
        cameraController.cameraInfo?.let { cameraInfo ->
            observeCameraState(cameraInfo, context)
        }
    }

    /**
     * 更新滤镜效果
     */
    private fun updateEffects() {
        // Builds a one-effect set that targets only the preview. A RuntimeException from
        // setEffects is logged and binding continues.
        try {
            val effects: MutableSet<CameraEffect> = LinkedHashSet()
            surfaceProcessor = CameraSurfaceProcessor()
            effects.add(SurfaceEffect(CameraEffect.PREVIEW, surfaceProcessor))
            cameraController!!.setEffects(effects)
        } catch (e: RuntimeException) {
            Log.e("MyCameraXView", "updateEffects: $e")
        }

    }

    /**
     * 监听摄像头打开状态
     */
    private fun observeCameraState(
        cameraInfo: CameraInfo,
        context: Context
    ) {
        // The observer is tied to lifecycleOwner. Only OPEN and ERROR_CAMERA_DISABLED change
        // anything; the other states and errors are only logged.
        cameraInfo.cameraState.observe(lifecycleOwner) { state ->
            when (state.type) {
                CameraState.Type.PENDING_OPEN -> {
                    Log.d("xxx", "CameraState: Pending Open")
                }

                CameraState.Type.OPENING -> {
                    Log.d("xxx", "CameraState: Opening")
                }

                CameraState.Type.OPEN -> {
                    Log.d("xxx", "CameraState: Open")
                    retryCount = 0
                }

                CameraState.Type.CLOSING -> {
                    Log.d("xxx", "CameraState: Closing")
                }

                CameraState.Type.CLOSED -> {
                    Log.d("xxx", "CameraState: Closed")
                }
            }

            state.error?.let { error: CameraState.StateError ->
                when (error.code) {
                    CameraState.ERROR_MAX_CAMERAS_IN_USE -> {
                        Log.d("xxx", "Max cameras in use")
                    }

                    CameraState.ERROR_CAMERA_IN_USE -> {
                        Log.d("xxx", "Camera in use")
                    }

                    CameraState.ERROR_OTHER_RECOVERABLE_ERROR -> {
                        Log.d("xxx", "Other recoverable error")
                    }

                    CameraState.ERROR_STREAM_CONFIG -> {
                        Log.d("xxx", "Stream config error")
                    }

                    CameraState.ERROR_CAMERA_DISABLED -> {
                        Log.d("xxx", "Camera disabled")
                        // Allows up to 3 restarts. Each one stops the camera without removing the
                        // window and broadcasts open_streaming. retryCount resets on the next
                        // OPEN, so only failures without an OPEN in between count.
                        if (retryCount < 3) {
                            retryCount++
                            stopCamera(false)
                            BroadcastSender.send(context, Intent("open_streaming"))
                        }
                    }

                    CameraState.ERROR_CAMERA_FATAL_ERROR -> {
                        Log.d("xxx", "Fatal error")
                    }

                    CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> {
                        Log.d("xxx", "Do not disturb mode enabled")
                    }
                }
            }
        }
    }

    /**
     * 是否有后置摄像头
     */
    private fun hasBackCamera(): Boolean {
        // Both lens checks dereference cameraController, so they must run only while it is
        // non-null, as in bindCameraController.
        return cameraController!!.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
    }

    private fun hasFrontCamera(): Boolean {
        return cameraController!!.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
    }

    /**
     * 设置views
     * @param context context
     */
    private fun setupViews(context: Context) {
        // controlsVisible starts false, so this toggle hides the buttons. The window opens with
        // controls hidden until a tap.
        toggleControls()
        binding.root.setOnClickListener { onPreviewClick(it) }
        binding.settingsButton.setOnClickListener { onSettingsClick(context, it) }
        binding.closeButton.setOnClickListener { onCloseClick(it) }
        binding.switchCameraButton.setOnClickListener { onSwitchCameraClick(context, it) }
        binding.dragView.setOnTouchListener { v, e -> onDragTouch(v, e) }

        // Builds the window as a square from a dimension resource. Once it is shown, the code
        // below resizes it to the saved or default size.
        FloatingWindowManager
            .with(context)
            .setTag("camera")
            .setView(binding.root)
            .setDraggable(true)
            .setWidth(getDimensionSafe(context, R.dimen.cameraX_left).toInt())
            .setHeight(getDimensionSafe(context, R.dimen.cameraX_left).toInt())
            .setGravity(2)
            .setListener(MoveAnimListener(context))
            .build()
        FloatingWindowManager.get("camera")!!.show()
        BroadcastSender.send(context, Intent("notify_change_streaming"))
        statusLiveData.value = true

        // For example, with no saved size a 1080-pixel-wide screen gives a 270-pixel window.
        cameraSize =
            if (SizeSettings.getCameraSize() == 0) {
                (AndroidUtils.getScreenWidth() * 0.25).toInt()
            } else {
                SizeSettings.getCameraSize()
            }
        FloatingWindowManager.get("camera")!!.updateSize(cameraSize, cameraSize)
    }

    /**
     * 点击预览画面显示或隐藏按钮
     */
    private fun onPreviewClick(view: View?) {
        lastInteractionTime = System.currentTimeMillis()
        toggleControls()
        // False after the toggle means the buttons are now shown, so an auto-hide is queued.
        if (!controlsVisible) {
            scheduleHide()
        }
    }

    /**
     * 打开或关闭摄像头设置
     */
    private fun onSettingsClick(context: Context, view: View?) {
        if (CameraDialogActivity.isDialogShowing()) {
            CameraDialogActivity.dismissDialog()
        } else {
            CameraDialogActivity.start(context)
        }
    }

    /**
     * 关闭摄像头窗口
     */
    private fun onCloseClick(view: View?) {
        // The default true also removes the window and the settings dialog.
        stopCamera()
    }

    /**
     * 切换摄像头
     */
    private fun onSwitchCameraClick(context: Context, view: View?) {
        // Records the interaction and reschedules the auto-hide, then switches lens only while the
        // camera reports OPEN. Taps while opening or closing do nothing more.
        lastInteractionTime = System.currentTimeMillis()
        if (!controlsVisible) {
            scheduleHide()
        }
        val cameraState =
            cameraController?.cameraInfo?.cameraState?.value?.type
        if (cameraState == CameraState.Type.OPEN) {
            if (CameraSelector.LENS_FACING_BACK == lensFacing) {
                if (!cameraController!!.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_camera),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                Log.d("xxx", "切换到前置摄像头")
                SizeSettings.setLensFacing(CameraSelector.LENS_FACING_FRONT)
                lensFacing = CameraSelector.LENS_FACING_FRONT
            }

            else {
                if (!cameraController!!.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.no_camera),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                Log.d("xxx", "切换到后置摄像头")
                SizeSettings.setLensFacing(CameraSelector.LENS_FACING_BACK)
                lensFacing = CameraSelector.LENS_FACING_BACK
            }
            // The new lens takes effect only through this unbind and rebind on the existing owner.
            cameraController!!.unbind()

            cameraController!!.cameraSelector =
                CameraSelector.Builder().requireLensFacing(lensFacing)
                    .build()

            cameraController!!.bindToLifecycle(lifecycleOwner)
        }
    }

    /**
     * 拖动调整悬浮窗大小
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun onDragTouch(v: View?, event: MotionEvent): Boolean {
        // Resizes the square window from the handle. ACTION_DOWN locks window movement and records
        // the start point. Each ACTION_MOVE applies the larger axis distance to both sides.
        // ACTION_UP unlocks movement and saves the width.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                Log.d("xxx", "手指按下")
                val cameraView =
                    FloatingWindowManager.get("camera") ?: return true
                val view = cameraView.view ?: return true
                // Locks movement so that dragging the handle resizes the window instead of moving
                // it.
                FloatingWindowManager.get("camera")!!.setMovable(false)
                isDragging = true
                viewWidth = view.width
                viewHeight = view.height
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    val cameraView =
                        FloatingWindowManager.get("camera") ?: return true
                    val view = cameraView.view ?: return true

                    val touchX = event.rawX.toInt()
                    val touchY = event.rawY.toInt()

                    // Using the larger axis for both sides keeps the window square. For example,
                    // dx 12 and dy 5 give 12 on each side.
                    var deltaX = abs(touchX - lastTouchX)
                    var deltaY = abs(touchY - lastTouchY)
                    val delta = if (deltaX > deltaY) deltaX else deltaY
                    deltaX = delta
                    deltaY = delta

                    // Shrinks only on a move both left and up; any other move, even straight up or
                    // straight left, grows the window. Limits are 20% and 80% of screen width. For
                    // example, on a 1080-pixel screen a 300-pixel window can shrink by 50 to 250,
                    // but not below 216.
                    if (touchX < lastTouchX && touchY < lastTouchY) {
                        // 缩小，不小于屏幕宽度的 20%
                        if (view.width - deltaX > AndroidUtils.getScreenWidth() * 0.2
                            && view.height - deltaY > AndroidUtils.getScreenWidth() * 0.2
                        ) {
                            lastTouchX = touchX
                            lastTouchY = touchY
                            FloatingWindowManager.get("camera")!!
                                .updateSize(view.width - deltaX, view.height - deltaY)
                        }
                    } else {
                        // 放大，不大于屏幕宽度的 80%
                        if (view.width + deltaX < AndroidUtils.getScreenWidth() * 0.8
                            && view.height + deltaY < AndroidUtils.getScreenWidth() * 0.8
                        ) {
                            lastTouchX = touchX
                            lastTouchY = touchY
                            FloatingWindowManager.get("camera")!!
                                .updateSize(view.width + deltaX, view.height + deltaY)
                        }
                    }
                    // Circle padding depends on the root width, so it is recomputed after each
                    // move.
                    refreshButtonPadding()
                }
            }

            MotionEvent.ACTION_UP -> {
                Log.d("xxx", "手指抬起")
                isDragging = false
                lastInteractionTime = System.currentTimeMillis()
                if (!controlsVisible) {
                    scheduleHide()
                }
                FloatingWindowManager.get("camera")!!.setMovable(true)
                val view =
                    FloatingWindowManager.get("camera")!!.view?: return true
                SizeSettings.setCameraWidth(view.width)
            }
        }
        // Every event is consumed, so the handle keeps the whole gesture and taps on it go no
        // further.
        return true
    }

    /**
     * 停止摄像头
     */
    fun stopCamera(shouldCloseActivity: Boolean = true) {
        // With a controller, this unbinds, stops the owner, unregisters the receiver and clears
        // the shared object. With shouldCloseActivity it also removes the window and dialog.
        // Without a controller, the window is removed only if it still holds this view, so another
        // object's window is left alone.
        if (cameraController != null) {
            cameraController!!.unbind()
            lifecycleOwner.stop()
            // Runs once per initialize, since cameraController is set to null just after.
            binding.root.context.unregisterReceiver(cameraSettingReceiver)
            cameraController = null
            // The next obtainInstance builds a new object.
            clearInstance()
            if (shouldCloseActivity) {
                FloatingWindowManager.destroy("camera")
                CameraDialogActivity.dismissDialog()
            }
        } else if (shouldCloseActivity && ::binding.isInitialized
            && FloatingWindowManager.get("camera")?.view === binding.root
        ) {
            FloatingWindowManager.destroy("camera")
            CameraDialogActivity.dismissDialog()
        }
    }

    /**
     * 方向改变
     */
    fun orientationChanged(rotation: Int) {
        // Does nothing when no camera window has a view. Otherwise it passes the rotation to the
        // window, and any exception while reading the display rotation is ignored.
        val view = FloatingWindowManager.get("camera")?.view?: return

        FloatingWindowManager.get("camera")?.updateRotation(rotation)
        try {
            val rot = view.display?.rotation
            if (rot != null) {
                captureUseCase?.targetRotation = rot
            }
        } catch (_: Exception) {
        }
    }

    /**
     * 根据圆形摄像头留白调整按钮
     */
    private fun refreshButtonPadding() {
        // For a circle, insets the buttons into the inscribed square by (w - w/1.414)/2. For
        // example, a 400-pixel root gives (400 - 282.9)/2, which truncates to 58. Before layout
        // the root width is 0, so the padding is 0.
        if (shape == 0) {
            binding.clBtn.setPadding(0, 0, 0, 0)
        } else {
            val padding = ((binding.root.width - binding.root.width / 1.414) / 2).toInt()
            binding.clBtn.setPadding(padding, padding, padding, padding)
        }
    }

    /**
     * 启动定时器隐藏不操作按钮
     */
    private fun scheduleHide() {
        // Posts to the close button's handler. Several hides may be pending at once, and each one
        // checks the idle time itself.
        binding.closeButton.postDelayed({
            hideIfIdle()
        }, 3000L)
    }

    /**
     * 不操作时隐藏按钮
     */
    private fun hideIfIdle() {
        // 2500 ms is shorter than the 3000 ms delay, so a newer interaction cancels the effect.
        // For example, taps at 0 and 1000 make the first check, at 3000, see only 2000 ms and
        // leave the buttons.
        if (System.currentTimeMillis() - lastInteractionTime > 2500L) {
            toggleControls()
        }
    }

    /**
     * 控制按钮显示隐藏
     */
    private fun toggleControls() {
        // Acts on the old value, then flips it: true shows the buttons, false hides them. A
        // blocked hide returns before the flip, so the state stays unchanged.
        val b = binding
        if (controlsVisible) {
            b.clBtn.visibility = View.VISIBLE
            refreshButtonPadding()
        } else {
            if (autoHideBlocked || isDragging) return
            b.clBtn.visibility = View.GONE
        }
        controlsVisible = !controlsVisible
    }

    /**
     * 注册接收摄像头参数设置
     * @param context context
     */
    private fun registerCameraSettingReceiver(context: Context) {
        // Listens for the six actions handled in cameraSettingReceiver. Android 13 added the flag
        // argument, and older versions use the overload without it.
        val intentFilter = IntentFilter()
        intentFilter.addAction("camera_setting_rectangle")
        intentFilter.addAction("camera_setting_circle")
        intentFilter.addAction("camera_setting_none")
        intentFilter.addAction("camera_setting_bright")
        intentFilter.addAction("camera_setting_warm")
        intentFilter.addAction("camera_setting_dark")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(cameraSettingReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(cameraSettingReceiver, intentFilter)
        }
    }
}
