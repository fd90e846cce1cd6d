/*
 * Shows a feedback form in the light or dark mode the caller chose. On send, it hands the trimmed
 * text to a chooser of apps that take plain text, with a subject naming the app, and then closes.
 * start is the entry point and passes the mode as the EXTRA_THEME extra that onCreate reads.
 */
package net.fenvaro.android.xmlparser.feedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import net.fenvaro.promotionsdk.R

/**
 * The feedback page: the written feedback goes out through the apps that send text (mail and the
 * like). Theme 1 is light, 2 dark.
 */
class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate so the activity is created in that mode. A missing
        // extra reads as 1, and any value but 2 (say 0 or 3) gives the light mode.
        delegate.localNightMode = if (intent.getIntExtra(EXTRA_THEME, 1) == 2) {
            AppCompatDelegate.MODE_NIGHT_YES
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.promotion_activity_feedback)
        val text = findViewById<EditText>(R.id.et_feedback)
        findViewById<Button>(R.id.btn_send).setOnClickListener {
            val feedback = text.text.toString().trim()
            // Text of only spaces trims to empty, so the toast shows and the form stays open.
            if (feedback.isEmpty()) {
                Toast.makeText(this, R.string.promotion_feedback_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.promotion_feedback_subject, getString(applicationInfo.labelRes)))
                .putExtra(Intent.EXTRA_TEXT, feedback)
            startActivity(Intent.createChooser(send, getString(R.string.promotion_feedback)))
            // The activity finishes as soon as the chooser starts, whether or not a message is
            // then sent.
            finish()
        }
    }

    companion object {
        const val EXTRA_THEME = "theme"

        @JvmStatic
        fun start(context: Context, theme: Int) {
            val intent = Intent(context, FeedbackActivity::class.java).putExtra(EXTRA_THEME, theme)
            // A context that is not an activity has no task to start into, so Android needs
            // FLAG_ACTIVITY_NEW_TASK there.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
