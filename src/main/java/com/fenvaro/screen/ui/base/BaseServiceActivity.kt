/*
 * Binds each activity to the recording service through RecorderController on create and unbinds
 * with the same token on destroy; subclasses learn of the binding through onServiceBound.
 */
package com.fenvaro.screen.ui.base

import android.os.Bundle
import android.util.Log
import recorder.RecorderController

open class BaseServiceActivity : BaseActivity() {
   private var serviceToken: RecorderController.ServiceToken? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      // The bind is requested only after all of BaseActivity's init hooks have run in
      // super.onCreate.
      serviceToken = RecorderController.instance.bindService(this) {
         onServiceBound()
      }
   }

   open fun onServiceBound() {

   }
   override fun onDestroy() {
      super.onDestroy()
      Log.d("devtrace", "BaseServiceActivity")
      unbindRecordService()
   }
   private fun unbindRecordService() {
      RecorderController.instance.unbindService(serviceToken)
   }

}
