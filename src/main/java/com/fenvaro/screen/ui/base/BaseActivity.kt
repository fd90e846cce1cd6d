/*
 * Gives every screen a fixed setup sequence and routes the start of a screen recording through
 * audio permission, the hand-paint canvas and the recorder. onCreate runs the open hooks in one
 * order, and subclasses override only the ones they need. Each onStart checks the recording state
 * against the overlay permission: without it, the paint ball and camera float close if showing and
 * recording pauses. A recording starts through startScreenRecordFlow, then requestRecordAudio or
 * requestScreenRecordPermission, then RecorderController.startRecord. The result returns through
 * onActivityResult for codes 102 and 1004 into handleScreenRecordResult.
 */
package com.fenvaro.screen.ui.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import recorder.RecorderController
import com.fenvaro.screen.ui.manager.FloatShotBallWindowManager
import com.fenvaro.screen.ui.utils.hasAudioPermission
import com.fenvaro.screen.ui.utils.showStoragePermissionDialog
import com.fenvaro.screen.ui.view.CameraFloatManager
import com.fenvaro.screen.ui.view.HandPaintBallManager
import com.fenvaro.screen.ui.view.HandPaintCanvas
import app.floatwindow2.FloatWindowManager2
import permission.OverlayPermission
import app.util2.SettingsManager
import app.permission.handlePermissionResult
import app.permission.requestRecordAudio

abstract class BaseActivity : AppCompatActivity() {

   open fun beforeSetContentView() {
   }

   open fun getLayoutId(): Int {
      // The value goes straight into setContentView in onCreate, so each subclass with a layout
      // has to return it here.
      return 0
   }

   open fun initView() {
   }

   open fun initListener() {
   }

   open fun initData() {
   }

   open fun initObserver() {
   }

   open fun initPermission() {
   }
   open fun initOther() {
   }

   /** The screen's own setup, after every other init hook. */
   open fun setWidget() {
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // beforeSetContentView is the only hook that runs before the layout is inflated, so initView
      // and every later hook can look up views from getLayoutId.
      beforeSetContentView()
      setContentView(getLayoutId())
      initView()
      initListener()
      initData()
      initObserver()
      initPermission()
      initOther()
      setWidget()
   }
   override fun onStart() {
      super.onStart()
      // This runs on every onStart, so a permission granted or revoked in system settings is
      // picked up when the user comes back.
      if (!OverlayPermission.hasPermission(this)){
         if(HandPaintBallManager.isShowing()){
            HandPaintBallManager.getOrCreateInstance().closeBall()
         }
         SettingsManager.setShotBallEnabled(true, temporary = true)

         RecorderController.instance.pauseRecord()

         if(CameraFloatManager.isShowing()){
            CameraFloatManager.getOrCreateInstance().closeCamera()
         }


      }else{
         // 有权限时 按悬浮窗开关的临时值 继续录制 还是 暂停录制
         if (SettingsManager.isTemporaryFloatWindowEnabled()){
            RecorderController.instance.resumeRecord()
         }else{
            RecorderController.instance.pauseRecord()
         }
         // This runs after the resume or pause above, so the refresh sees the choice just made.
         RecorderController.instance.refreshRecordState()
      }
   }

   open fun onRecordPaused() {

   }

   open fun bindRecordService() {
     // This only shows the storage permission dialog, with this activity as both arguments;
     // nothing here binds a service.
     showStoragePermissionDialog(this,this)
   }

   open fun onRecordResumed() {

   }

    open fun startScreenRecordFlow(requestCode: Int) {
      // Code 1004 skips the audio check and passes 1004 on to startRecord; any other code goes
      // through the audio check and reaches startRecord with the default code 0.
      if (requestCode==1004){
         requestScreenRecordPermission(requestCode)
      }else{
         // Only when audio recording is on and its permission is missing is audio asked for; the
         // paint canvas is hidden first.
         if (!hasAudioPermission(this)&&RecorderController.instance.isAudioEnabled()){
            if(HandPaintCanvas.isFloatingShowing()){
               HandPaintCanvas.getOrCreate().hide()
            }
            requestRecordAudio(this)
         }else{
            requestScreenRecordPermission()
         }
      }
   }

   open  fun resumeRecordingState() {
      // Without audio permission nothing happens; with it, the paint canvas is shown again, audio
      // recording is switched on and recording starts with code 0.
      if (hasAudioPermission(this)){
         // The window under hand_paint_canvas may be absent, so it is shown only when it exists
         // and is not already showing.
         val isDrawEnable = FloatWindowManager2.get("hand_paint_canvas")
         if (isDrawEnable != null && !isDrawEnable.isShowing()) {
            isDrawEnable.show()
         }
         SettingsManager.setAudioRecordEnabled(true)
         requestScreenRecordPermission()
      }
   }

   private fun requestScreenRecordPermission(requestCode: Int = 0) {
      // Every path in this class that reaches startRecord passes through here, so the floating
      // canvas is hidden first each time.
      if (HandPaintCanvas.isFloatingShowing()){
         HandPaintCanvas.getOrCreate().hide()
      }
      RecorderController.instance.startRecord(this,requestCode)
   }
   open fun stopHandPaintAndRecord() {
      // These are the same steps as cancelHandPaintAndRecord: the canvas comes back, audio
      // recording is switched off and recording starts with code 0.
      val isDrawEnable = FloatWindowManager2.get("hand_paint_canvas")
      if (isDrawEnable != null && !isDrawEnable.isShowing()) {
         isDrawEnable.show()
      }
      SettingsManager.setAudioRecordEnabled(false)
      requestScreenRecordPermission()
   }
   open fun cancelHandPaintAndRecord() {
      val isDrawEnable = FloatWindowManager2.get("hand_paint_canvas")
      if (isDrawEnable != null && !isDrawEnable.isShowing()) {
         isDrawEnable.show()
      }
      SettingsManager.setAudioRecordEnabled(false)
      requestScreenRecordPermission()
   }
   open fun handleScreenRecordResult(
      context: Context,
      requestCode: Int,
      resultCode: Int,
      resultData: Intent?
   ) {
      val isDrawEnable = FloatWindowManager2.get("hand_paint_canvas")
      if (isDrawEnable != null && !isDrawEnable.isShowing()) {
         isDrawEnable.show()
      }
      // A null result is dropped without reaching the recorder; resultCode is not checked here and
      // is passed on as received.
      resultData?.let {
         RecorderController.instance.handleActivityResult(
            context,
            requestCode,
            resultCode,
            it
         )
      }
   }

   override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
   ) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      // Every permission result is forwarded whatever its request code, so handlePermissionResult
      // has to pick out the codes it knows.
      handlePermissionResult(this, requestCode, grantResults)
   }


   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      when (requestCode) {
         // Only these two codes count as screen-record results; 1004 is the code
         // startScreenRecordFlow can pass to startRecord, and every other code is ignored here.
         102,1004 -> {
            handleScreenRecordResult(this, requestCode, resultCode, data)  // 屏幕录制
         }

      }
   }

}
