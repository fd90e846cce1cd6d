/*
 * Runs a floating camera preview window. openCamera loads the CameraX provider asynchronously,
 * builds the window tagged camera if none is showing, and binds a Preview use case to a
 * CameraLifecycleOwner that this class starts and destroys itself. One manager lives in the
 * companion; closeCamera unbinds, destroys the owner and drops that instance, and can also remove
 * the window. In the window, tapping toggles the buttons with auto-hide, the switch button changes
 * lens through the saved setting and rebinds, and a handle resizes the window and saves its width.
 * Camera state is observed, and a disabled camera triggers a limited reopen by broadcast.
 */
package com.fenvaro.screen.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.ImageView
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.player.BroadcastSender
import common.CameraLifecycleOwner
import app.util2.AndroidUtils
import app.util2.SettingsManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.getDimensionSafe
import app.floatwindow2.FloatWindowManager2

class CameraFloatManager() {

    /**
     * Square side applied at setup: the saved cameraWidth, or a quarter of the screen width when
     * none is saved.
     */
    private var windowSize = 0
    /**
     * True between the resize handle's ACTION_DOWN and ACTION_UP; while it is set, ACTION_MOVE
     * resizes and toggleControls will not hide the buttons.
     */
    private var dragging = false
    /**
     * Raw pointer position of the last accepted resize step; a rejected step leaves it unchanged,
     * so the next move is measured from the same point.
     */
    private var lastRawX = 0
    private var lastRawY = 0
    private var downWidth = 0
    private var downHeight = 0
    /**
     * Flips on every toggleControls call that acts: true means the next toggle shows the buttons,
     * false that it hides them. It starts false, so the first toggle in setupFloatWindow hides
     * them and sets it true.
     */
    private var controlsVisible = false
    /**
     * Time of the last tap, lens switch or resize end, which scheduleAutoHide compares against.
     */
    private var lastTouchTime = 0L
    private var keepVisible = false
    /**
     * Set by openCamera's future callback; until then the camera checks return false and
     * bindCamera throws.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var camera: Camera? = null
    /**
     * bindCamera reloads this from the saved setting before every bind.
     */
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    /**
     * Destroyed by closeCamera and replaced in bindCamera when found destroyed; both binding and
     * state observation hang on it.
     */
    private var lifecycleOwner = CameraLifecycleOwner()
    
    companion object CameraFloatCompanion{
        // Volatile, so the unlocked first read in getOrCreateInstance sees an instance written
        // under the lock by another thread.
        @Volatile
        private var instance: CameraFloatManager? = null
        private val visibleState = MutableLiveData<Boolean>()
        // Kept in the companion, so it survives closeCamera clearing the instance; it resets to 0
        // whenever the camera reaches OPEN.
        private var retryCount = 0

        // After this, the next getOrCreateInstance builds a new manager with fresh fields and no
        // provider.
        fun clearInstance() {
            instance = null
        }

        fun isShowing(): Boolean {
            return FloatWindowManager2.get("camera")?.isShowing()?:false
        }

        // Double-checked locking: the lock is taken only while no instance exists, and the inner
        // check stops two threads from each creating one.
        fun getOrCreateInstance(): CameraFloatManager{
            return instance?:synchronized(this){
                instance?:CameraFloatManager().also { instance = it }
            }
        }

        fun getVisibleState(): MutableLiveData<Boolean> {
            return visibleState
        }
    }

    /**
     * With controlsVisible true the three buttons are shown. Otherwise they are hidden, except
     * that a set keepVisible or dragging returns before anything changes, leaving the flag as it
     * was.
     */
    private fun toggleControls(closeView: ImageView, changeCameraView: ImageView, scaleView: ImageView) {
        if (controlsVisible) {
            closeView.visibility = View.VISIBLE
            changeCameraView.visibility = View.VISIBLE
            scaleView.visibility = View.VISIBLE
        } else {
            if (keepVisible || dragging) return
            closeView.visibility = View.GONE
            changeCameraView.visibility = View.GONE
            scaleView.visibility = View.GONE
        }
        controlsVisible = !controlsVisible
    }

    /**
     * Checks after 3000 ms whether more than 2500 ms have passed since lastTouchTime. For taps at
     * 0 and 1000, the first check at 3000 sees 2000 and does nothing; the second at 4000 sees 3000
     * and toggles.
     */
    private fun scheduleAutoHide(closeView: ImageView, changeCameraView: ImageView, scaleView: ImageView) {
        closeView.postDelayed({
            if (System.currentTimeMillis() - lastTouchTime > 2500) {
                toggleControls(closeView, changeCameraView, scaleView)
            }
        }, 3000)
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Rebinds from scratch: previously bound use cases are released first, so a lens switch
     * replaces the old preview.
     */
    private fun bindCamera(view: View, context: Context) {
        // The stored cameraLensFacing setting is the lens choice: 0 selects the front camera
        // and any other value the back; the switch button writes 0 or 1 here.
        lensFacing = when (SettingsManager.getCameraLensFacing()) {
            0 -> CameraSelector.LENS_FACING_FRONT
            else -> CameraSelector.LENS_FACING_BACK
        }
        // This throw sits outside the try below, so a missing provider reaches the caller instead
        // of being logged.
        val cameraProvider =cameraProvider?: throw IllegalStateException("Camera initialization failed.")
        // 相机选择器
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        // 初始化预览
        preview = Preview.Builder().build()
        cameraProvider.unbindAll()  // 重要步骤：在绑定前解绑用例
        try {
            // closeCamera destroys the owner, so binding again after a close needs a new one.
            if (lifecycleOwner.isDestroyed()) {
                lifecycleOwner = CameraLifecycleOwner()
            }
            // Bind failures are only logged below; everything was unbound above, so nothing stays
            // bound.
            camera = cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview)
            preview?.setSurfaceProvider(view.findViewById<PreviewView>(R.id.viewFinder).surfaceProvider)
            Log.d("liming","绑定")
            // CameraX runs bound use cases only while their owner is started, so the camera opens
            // from here.
            lifecycleOwner.start()
            observeCameraState(camera?.cameraInfo!!,context)
        } catch (e: Exception) {
            Log.d("liming","发送错误:${e.message}")
            e.printStackTrace()
        }
    }private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /**
     * Observes on lifecycleOwner, so updates stop once that owner is destroyed. Only
     * ERROR_CAMERA_DISABLED acts: with retryCount at 0, 1 or 2 it closes the camera, keeps the
     * window and broadcasts open_streaming. A fourth error in a row is only logged until an OPEN
     * resets the count.
     */
    private fun observeCameraState(cameraInfo: CameraInfo, context: Context) {
        cameraInfo.cameraState.observe(lifecycleOwner) { state ->
            when (state.type) {
                CameraState.Type.PENDING_OPEN -> Log.d("liming","CameraState: Pending Open")
                CameraState.Type.OPENING->Log.d("liming","CameraState: Opening")
                CameraState.Type.OPEN -> {
                    Log.d("liming","CameraState: Open")
                    retryCount = 0
                }
                CameraState.Type.CLOSING -> Log.d("liming","CameraState: Closing")
                CameraState.Type.CLOSED -> Log.d("liming","CameraState: Closed")
            }
            state.error?.let { error ->
                when (error.code) {
                    CameraState.ERROR_MAX_CAMERAS_IN_USE -> Log.d("liming","Max cameras in use")
                    CameraState.ERROR_CAMERA_IN_USE -> Log.d("liming","Camera in use")
                    CameraState.ERROR_OTHER_RECOVERABLE_ERROR -> Log.d("liming","Other recoverable error")
                    CameraState.ERROR_STREAM_CONFIG -> Log.d("liming","Stream config error")
                    CameraState.ERROR_CAMERA_DISABLED ->{
                        Log.d("liming","Camera disabled")
                        // Reopen the stream at most three times in a row
                        if (retryCount < 3) {
                            retryCount++
                            closeCamera(false)
                            BroadcastSender.send(context, Intent("open_streaming"))
                        }
                    }
                    CameraState.ERROR_CAMERA_FATAL_ERROR -> Log.d("liming","Fatal error")
                    CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED -> Log.d("liming","Do not disturb mode enabled")
                }
            }
        }
    }

    /**
     * Passing false keeps the float window and its view, as the disabled-camera retry does; by
     * default the camera window is destroyed too.
     */
    fun closeCamera(closeWindow:Boolean = true) {
        cameraProvider?.unbindAll()
        lifecycleOwner.destroy()
        clearInstance()
        if (closeWindow){
            FloatWindowManager2.destroy("camera")
        }
    }

    fun openCamera(context: Context) {
        // A window already showing keeps its view, so the preview is rebound into it; otherwise a
        // fresh layout is inflated.
        val view = if (isShowing()){
            FloatWindowManager2.get("camera")?.getView()?:View.inflate(context, R.layout.layout_camera, null)
        }else{
            View.inflate(context, R.layout.layout_camera, null)
        }
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        // Runs on the main thread once the provider is ready. If the device reports neither
        // camera, no window is created and nothing is bound.
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            if (hasFrontCamera() || hasBackCamera()) {
                if (!isShowing()){
                    setupFloatWindow(context, view)
                }
                bindCamera(view,context)
            }
        }, ContextCompat.getMainExecutor(context))
        Log.d("liming","打开")
    }

    /**
     * Wires the buttons and window view, then builds, shows and sizes the float window; openCamera
     * calls it only when no camera window is showing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupFloatWindow(context: Context,view: View) {
        val closeView = view.findViewById<ImageView>(R.id.iv_close)
        val changeCameraView = view.findViewById<ImageView>(R.id.iv_change_camera)
        val scaleView = view.findViewById<ImageView>(R.id.iv_scale_camera)
        toggleControls(closeView, changeCameraView, scaleView)

        // Tapping the window toggles the buttons, and once they are shown an auto-hide is
        // scheduled.
        view.setOnClickListener {
            lastTouchTime = System.currentTimeMillis()
            toggleControls(closeView, changeCameraView, scaleView)
            if (!controlsVisible) {
                scheduleAutoHide(closeView, changeCameraView, scaleView)
            }
        }

        closeView.setOnClickListener {
            closeCamera()
        }

        // A lens switch is ignored unless the current camera is OPEN. It saves 1 for back or 0 for
        // front and rebinds, and the rebind reloads that saved value.
        changeCameraView.setOnClickListener {
            lastTouchTime = System.currentTimeMillis()
            if (!controlsVisible) {
                scheduleAutoHide(closeView, changeCameraView, scaleView)
            }
            if (camera?.cameraInfo?.cameraState?.value?.type == CameraState.Type.OPEN) {
                if (CameraSelector.LENS_FACING_BACK == lensFacing) {
                    Log.d("liming", "切换到前置摄像头")
                    SettingsManager.setCameraLensFacing(0)
                    lensFacing = CameraSelector.LENS_FACING_FRONT
                } else {
                    Log.d("liming", "切换到后置摄像头")
                    SettingsManager.setCameraLensFacing(1)
                    lensFacing = CameraSelector.LENS_FACING_BACK
                }
                bindCamera(view,context)
            }
        }

        scaleView.setOnTouchListener { _, motionEvent ->
            when (motionEvent.action) {
                // Stops window dragging during a resize and records the starting pointer position;
                // nothing is recorded if the window has no view.
                MotionEvent.ACTION_DOWN -> {
                    Log.d("liming", "手指按下")
                    FloatWindowManager2.get("camera")?.getView()?.let {
                        FloatWindowManager2.get("camera").setMovable(false)
                        dragging = true
                        downWidth = it.width
                        downHeight = it.height
                        lastRawX = motionEvent.rawX.toInt()
                        lastRawY = motionEvent.rawY.toInt()
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        val view = FloatWindowManager2.get("camera").getView() ?: return@setOnTouchListener true
                        val newRawX = motionEvent.rawX.toInt()
                        // Example with a screen width of 1080 (limits 216 and 864) and a 300
                        // square window: moving from 500,500 to 480,490 gives a distance of 20 and
                        // shrinks it to 280, while moving to 520,490 grows it to 320.
                        val newRawY = motionEvent.rawY.toInt()

                        // 计算新的尺寸
                        var moveDistance = maxOf(
                            Math.abs(newRawX - lastRawX),
                            Math.abs(newRawY - lastRawY)
                        )

                        // Shrinking needs movement up and to the left; any other direction grows
                        // the window. The size stays between 20% and 80% of
                        // AndroidUtils.screenWidth, and a step that would cross a limit is
                        // dropped without advancing lastRawX and lastRawY.
                        if (newRawX < lastRawX && newRawY < lastRawY) {  // 缩小
                            // 检查缩小后是否会小于最小尺寸
                            if (view.width - moveDistance > AndroidUtils.getScreenWidth() * 0.2 &&
                                view.height - moveDistance > AndroidUtils.getScreenWidth() * 0.2) {
                                // 更新上一次位置
                                lastRawX = newRawX
                                lastRawY = newRawY
                                // 更新窗口大小
                                FloatWindowManager2.get("camera").updateSize(
                                    view.width - moveDistance,
                                    view.height - moveDistance
                                )
                            }
                        } else {  // 放大
                            // 检查放大后是否会超过最大尺寸
                            if (view.width + moveDistance < AndroidUtils.getScreenWidth() * 0.8 &&
                                view.height + moveDistance < AndroidUtils.getScreenWidth() * 0.8) {
                                // 更新上一次位置
                                lastRawX = newRawX
                                lastRawY = newRawY
                                // 更新窗口大小
                                FloatWindowManager2.get("camera").updateSize(
                                    view.width + moveDistance,
                                    view.height + moveDistance
                                )
                            }
                        }
                    }
                }

                MotionEvent.ACTION_UP -> {
                    Log.d("liming", "手指抬起")
                    dragging = false
                    lastTouchTime = System.currentTimeMillis()
                    if (!controlsVisible) {
                        scheduleAutoHide(closeView, changeCameraView, scaleView)
                    }
                    FloatWindowManager2.get("camera").setMovable(true)
                    // The final width is saved in cameraWidth and used as the initial size the
                    // next time the window is set up.
                    FloatWindowManager2.get("camera").getView()?.let { windowView ->
                        SettingsManager.setCameraWidth(windowView.width)
                    }
                }
            }
            // Consuming every event, ACTION_DOWN included, keeps the following moves and the up
            // event coming to this handle.
            true
        }

        // Registers the window under the tag camera, which every other lookup here uses; both X
        // and Y come from cameraX_left.
        FloatWindowManager2.with(context)
            .setTag("camera")
            .setView(view)
            .setDesktopShow(true)
            .setX(getDimensionSafe(context, R.dimen.cameraX_left).toInt())
            .setY(getDimensionSafe(context, R.dimen.cameraX_left).toInt())
            .setAnimType(2)
            .setListener(CameraFloatListener(context))
            .build()
        // The broadcast and the posted true follow the show, and the saved or default size is
        // applied after that.
        FloatWindowManager2.get("camera").show()
        BroadcastSender.send(context, Intent("notify_change_streaming"))
        visibleState.postValue(true)

        // A saved size of 0 means none has been saved yet, so the default is a quarter of
        // AndroidUtils.screenWidth; for example, 1080 gives 270.
        windowSize = if (SettingsManager.getCameraWidth() == 0) {
            (AndroidUtils.getScreenWidth() * 0.25).toInt()
        } else {
            SettingsManager.getCameraWidth()
        }
        FloatWindowManager2.get("camera").updateSize(windowSize, windowSize)
    }

    /**
     * Does nothing when no camera window view exists. Otherwise it rotates the window, then sets
     * the preview's target rotation from the display the view is on.
     */
    fun updateRotation(rotation: Int) {
        val view = FloatWindowManager2.get("camera")?.getView() ?: return
        // ① 旋转浮窗
        FloatWindowManager2.get("camera")?.updateRotation(rotation)
        // ② 旋转 PreviewView 内容
        try {
            // 2-1. 根据 View 的 rotation 取得 Display orientation
            val displayRotation = view.display?.rotation
                // Only the four Surface rotation values change the preview; a null display leaves
                // it untouched, and any exception is swallowed.
                if (displayRotation == Surface.ROTATION_0) {
                    // 竖屏
                    preview?.setTargetRotation(Surface.ROTATION_0)
                } else if (displayRotation == Surface.ROTATION_90) {
                    // 横屏
                    preview?.setTargetRotation(Surface.ROTATION_90)
                }else if (displayRotation == Surface.ROTATION_180) {
                    // 竖屏
                    preview?.setTargetRotation(Surface.ROTATION_180)
                }else if (displayRotation == Surface.ROTATION_270) {
                    // 横屏
                    preview?.setTargetRotation(Surface.ROTATION_270)
                }

        } catch (e: Exception) {
        }
    }
}
