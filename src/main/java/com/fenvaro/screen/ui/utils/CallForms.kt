package com.fenvaro.screen.ui.utils

import android.app.Activity
import android.content.Context

// Plain-function forms of the extensions in ScreenRecorder.kt, as several screens call them.
fun isPortrait(context: Context) = context.isPortrait()

fun dpToPx(context: Context, dip: Int) = context.dpToPx(dip)

fun hasStoragePermission(context: Context) = context.hasStoragePermission()

fun hasAudioPermission(context: Context) = context.hasAudioPermission()

fun showToast(context: Context, resId: Int) = context.showToast(resId)

fun showCameraPermissionDialog(activity: Activity, theme: Int, isFinish: Boolean = false) =
    activity.showCameraPermissionDialog(theme, isFinish)

fun showStoragePermissionDialog(activity: Activity, context: Context) =
    activity.showStoragePermissionDialog(context)

fun initScreenSize(context: Context) = context.initScreenSize()
