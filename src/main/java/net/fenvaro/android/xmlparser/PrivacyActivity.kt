/*
 * Shows a web page full screen in a bare WebView; start opens this activity with the url in the
 * EXTRA_URL extra.
 */
package net.fenvaro.android.xmlparser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/**
 * The privacy policy page: a WebView on the given url.
 */
class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // Without that extra, nothing is loaded and the WebView stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "url"

        @JvmStatic
        fun start(activity: Activity, url: String) {
            activity.startActivity(Intent(activity, PrivacyActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
