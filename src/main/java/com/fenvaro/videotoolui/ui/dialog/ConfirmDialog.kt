/*
 * Asks the user for an output file name and an output format before a transcode. The name starts
 * from the media item's title, and every edit passes through afterTextChanged. That method strips
 * characters not allowed in file names, trims leading and trailing whitespace and control
 * characters, and toggles the delete and OK buttons. OK also checks FileNameUtils.isValidFileName
 * before handing the name to Listener.onConfirm. The format spinner writes its choice straight
 * into the shared TranscodeState, so the choice stays there even when the dialog is cancelled.
 * Cancelling first drops keyboard focus, and only a cancel made without focus reaches
 * Listener.onCancel.
 */
package com.fenvaro.videotoolui.ui.dialog

import adapter.ChoiceAdapter
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import com.fenvaro.videotoolbase.Config
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import ext.isFastClick
import utils.FileNameUtils
import log.LogUtil
import viewmodel.TranscodeState

class ConfirmDialog(
    val baseViewModel: TranscodeState,
    item: MediaItem?,
    context: Context,
    private val listener: Listener?
) : AppCompatDialog(context, R.style.AppcompatDialog), TextWatcher {
    private var fileNameEdit: EditText? = null
    private var deleteButton: View? = null
    private var positiveButton: View? = null
    private var editTextRoot: View? = null

    /**
     * Holds the last sanitised text; it is empty when there is no item or no title, which leaves
     * OK disabled.
     */
    private var fileName: String = item?.title ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        setContentView(R.layout.confirm_dialog_layout)
        val window = window
        if (window != null) {
            val windowAttrs = window.attributes
            windowAttrs.width = WindowManager.LayoutParams.MATCH_PARENT
            windowAttrs.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = windowAttrs
            // ADJUST_RESIZE lets the window shrink above the soft keyboard instead of being
            // covered by it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        editTextRoot = findViewById<View?>(R.id.edit_text_root)

        fileNameEdit = findViewById<EditText?>(R.id.file_name_edit)?.apply {
            // The title is appended before the watcher is attached, so this initial text does not
            // pass through afterTextChanged.
            text.append(fileName)
            addTextChangedListener(this@ConfirmDialog)
        }

        deleteButton = findViewById<View?>(R.id.title_delete)?.apply {
            setOnClickListener { v -> onDeleteClick(v) }
        }

        findViewById<AppCompatSpinner>(R.id.output_type_spinner)?.apply {
            val formatList = Config.getSupportFormatList()
            val adapter = ChoiceAdapter(
                this@ConfirmDialog.context, R.layout.spinner_dropdown_item,
                formatList
            ) { position, view ->
                updateItemColor(position, view)
            }
            adapter.setDropDownViewResource(R.layout.output_format_drop_layout)
            setAdapter(adapter)
            // Shows the held format, so the first selection on layout keeps it (row 0 when none).
            setSelection(formatList.indexOf(baseViewModel.outputFormat).coerceAtLeast(0))
        }?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Reads the same list that was given to the adapter, so the position maps to the
                // format shown in that row.
                val formatList = Config.getSupportFormatList()
                baseViewModel.outputFormat = formatList[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        setOnCancelListener { dialog -> onDialogCancelled(dialog) }

        // OK starts enabled only when the name is non-empty; afterTextChanged keeps it updated
        // from then on.
        findViewById<Button?>(R.id.positive_button)?.apply {
            setText(android.R.string.ok)
            isEnabled = fileName.isNotEmpty()
            setOnClickListener { v -> onPositiveClick(this, v) }
            positiveButton = this
        }
        findViewById<Button?>(R.id.negative_button)?.apply {
            setText(android.R.string.cancel)
            setOnClickListener { v -> onNegativeClick(v) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Focusing the name field at start means cancel() will treat the first cancel as a request
        // to close the keyboard.
        fileNameEdit?.requestFocus()
    }

    /**
     * The callback given to ChoiceAdapter paints the row at position i with the checked color when
     * it holds the current output format, and with the base text color otherwise; v must be a
     * TextView or the cast throws.
     */
    private fun updateItemColor(i: Int, v: View) {
        val formatList = Config.getSupportFormatList()
        val pc = formatList.indexOf(baseViewModel.outputFormat)
        val view = v as TextView
        val text = if (pc == i) {
            ContextCompat.getColor(view.context, R.color.store_checked_color)
        } else {
            ContextCompat.getColor(view.context, R.color.editor_base_text_color)
        }
        view.setTextColor(text)
    }

    private fun onDeleteClick(v: View) {
        if (v.isFastClick()) return
        // Setting null clears the field and fires afterTextChanged with an empty string, which
        // also disables OK.
        fileNameEdit?.text = null
        v.visibility = View.INVISIBLE
    }

    private fun onDialogCancelled(di: DialogInterface) {
        listener?.onCancel()
    }

    private fun onPositiveClick(button: Button, v: View) {
        if (v.isFastClick()) return
        // Even after the watcher's filtering, the name is checked again here; an invalid name
        // keeps the dialog open and shows a toast.
        if (!FileNameUtils.isValidFileName(fileName)) {
            Toast.makeText(
                button.context,
                R.string.simple_gallery_filename_invalid_characters,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        listener?.onConfirm(fileName)
        dismiss()
    }

    private fun onNegativeClick(v: View) {
        if (v.isFastClick()) return
        listener?.onCancel()
        dismiss()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        LogUtil.debug(TAG, "afterTextChanged")
        val str = editable.toString()
        // Removes every slash, colon, asterisk, question mark, double quote, angle bracket and
        // pipe; if anything was removed, the user sees a toast.
        val replaceStr = replaceChars("[\\/:*?\"<>|]", str)
        val noInvalidChars = replaceStr == str
        if (!noInvalidChars) {
            Toast.makeText(context, "unsupported char!", Toast.LENGTH_SHORT).show()
        }
        // Detached while the editable is rewritten below, since the replace would otherwise call
        // afterTextChanged again from inside itself; it is reattached once the text is set.
        fileNameEdit?.removeTextChangedListener(this)
        // end starts at the last index, so an empty string gives -1 and the loop below is skipped.
        val strLength = replaceStr.length - 1
        var start = 0
        var end = strLength
        var startContains = false
        //取消空字符
        while (start <= end) {
            val cStart = replaceStr[if (!startContains) start else end]
            val isSpace = cStart <= ' '
            if (!startContains) {
                if (isSpace) {
                    start++
                } else {
                    startContains = true
                }
            } else {
                if (isSpace) {
                    end--
                } else {
                    break
                }
            }
        }
        val trimStr = replaceStr.subSequence(start, end + 1).toString()
        // Writes the cleaned text back so the field shows exactly what fileName holds.
        editable.replace(0, editable.length, trimStr)
        fileNameEdit?.addTextChangedListener(this)
        fileName = trimStr
        deleteButton?.visibility = if (trimStr.isEmpty()) View.INVISIBLE else View.VISIBLE
        positiveButton?.isEnabled = trimStr.isNotEmpty()

    }

    /**
     * symbol is a regular expression rather than a literal, and each match is deleted.
     */
    fun replaceChars(symbol: String, str: String): String {
        return str.replace(Regex(symbol), "")
    }

    /**
     * A back press or a touch outside calls cancel(). While the name field has focus, this only
     * clears the focus and hides the keyboard. A second cancel is then needed to close the dialog
     * and reach onCancel through the cancel listener.
     */
    override fun cancel() {
        fileNameEdit?.let {
            if (it.isFocused) {
                it.clearFocus()
                hideKeyboard()
                return
            }
        }
        super.cancel()
    }

    fun hideKeyboard() {
        fileNameEdit?.let {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * onConfirm receives the trimmed, filtered name; onCancel fires on the cancel button or on a
     * completed cancel.
     */
    interface Listener {
        fun onCancel()

        fun onConfirm(fileName: String)
    }

    companion object {
        // LogCat tag
        private const val TAG = "EditTextDialog"
    }
}
