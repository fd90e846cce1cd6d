package com.fenvaro.screen.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.fenvaro.screen.ui.R

/**
 * The watermark page that the settings page of another version opens (SettingFragment's watermark
 * row). Nothing in the first commit says what it holds beyond its title.
 */
class WatermarkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.watermark_title) })
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WatermarkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
