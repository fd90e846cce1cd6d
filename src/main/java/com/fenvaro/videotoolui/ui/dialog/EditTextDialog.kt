/*
 * Shows a one-line name editor in a dialog and reports the result through EditTextListener. Every
 * edit passes through afterTextChanged, which strips characters matched by its regex and trims
 * characters at or below a space from both ends. It then stores the result in currentName and
 * toggles the clear icon and the OK button. onApplyClick checks currentName with FileNameUtils and
 * can refuse a name whose file already exists in dir. The cancel button and an accepted cancel()
 * report onCancel, while a successful confirm reports onConfirm and dismisses.
 */
package com.fenvaro.videotoolui.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import ext.isFastClick
import com.fenvaro.videotoolui.R
import log.LogUtil
import utils.FileNameUtils
import java.io.File

/**
 * A dialogTitleRes of -1 keeps the layout's own title. originTitle defaults to title and is used
 * only to skip the existence check when the name is unchanged.
 */
class EditTextDialog(
    title: String,
    context: Context,
    private val listener: EditTextListener?,
    private val dialogTitleRes: Int = -1,
    private val dir: String? = null,
    private val postfix: String? = null,
    private val checkExists: Boolean = false,
    private val originTitle: String = title,
) : AppCompatDialog(context, R.style.AppcompatDialog), TextWatcher {

    /**
     * Last sanitized text of the field; it starts as title and is rewritten by each
     * afterTextChanged.
     */
    private var currentName = title
    private var rootView: View? = null
    private var fileNameEdit: EditText? = null
    private var deleteView: View? = null
    private var positiveButton: View? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setContentView(R.layout.rename_dialog_layout)

        window?.let { window ->
            val layoutParams = window.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            window.attributes = layoutParams
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        rootView = findViewById(R.id.edit_text_root)

        if (dialogTitleRes != -1) {
            findViewById<TextView>(R.id.edit_title)?.setText(dialogTitleRes)
        }

        fileNameEdit = findViewById<EditText?>(R.id.file_name_edit)?.apply {
            // The text is appended before the watcher is attached, so the initial title does not
            // pass through the sanitizing in afterTextChanged.
            text.append(currentName)
            addTextChangedListener(this@EditTextDialog)
        }

        deleteView = findViewById<View>(R.id.title_delete)?.apply {
            setOnClickListener(::onClearClick)
        }
        
        setOnCancelListener(::onCancelDialog)

        positiveButton = findViewById<Button>(R.id.positive_button)?.apply {
            setText(android.R.string.ok)
            // OK starts disabled for an empty title, and afterTextChanged keeps it in step after
            // that.
            isEnabled = currentName.isNotEmpty()
            setOnClickListener { onApplyClick(this, it) }
        }
        findViewById<Button>(R.id.negative_button)?.apply {
            setText(android.R.string.cancel)
            setOnClickListener(::onCancelClick)
        }
    }

    override fun onStart() {
        super.onStart()
        fileNameEdit?.requestFocus()
    }

    /**
     * onStart focuses the field, so the first back press or outside touch usually only clears
     * focus and hides the keyboard. Only a cancel while the field is unfocused reaches
     * super.cancel and then onCancelDialog.
     */
    override fun cancel() {
        if (fileNameEdit?.isFocused == true) {
            fileNameEdit?.clearFocus()
            hideKeyboard()
        } else {
            super.cancel()
        }
    }

    private fun removeMatches(regex: String, input: String): String {
        return Regex(regex).replace(input, "")
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        LogUtil.debug(TAG, "afterTextChanged")
        val regex = "[\\/:*?\"<>|]"
        val originalInput = editable.toString()
        val cleanedInput = removeMatches(regex, originalInput)
        val isCorrectChar = cleanedInput == originalInput
        if (!isCorrectChar) {
            Toast.makeText(context, "unsupported char!", Toast.LENGTH_SHORT).show()
        }

        // The watcher is detached because editable.replace below would otherwise call
        // afterTextChanged again from inside itself; it is reattached right after.
        fileNameEdit?.removeTextChangedListener(this@EditTextDialog)

        // Trim leading and trailing characters up to and including the space
        var index = 0
        var endIndex = cleanedInput.length - 1
        var hasFoundLetter = false
        // Example: for "  ab c " the loop ends with index 2 and endIndex 5, giving "ab c".
        // All-blank input pushes index past endIndex and yields "", as does empty input, where
        // endIndex starts at -1.
        while (index <= endIndex) {
            val isBlankOrDot = (if (hasFoundLetter) cleanedInput[endIndex] else cleanedInput[index]) <= ' '
            if (hasFoundLetter) {
                if (!isBlankOrDot)
                    break
                endIndex--
            } else {
                if (!isBlankOrDot)
                    hasFoundLetter = true
                else
                    index++
            }
        }

        val trimmedInput = cleanedInput.subSequence(index, endIndex + 1).toString()
        editable.replace(0, editable.length, trimmedInput)

        fileNameEdit?.addTextChangedListener(this@EditTextDialog)
        currentName = trimmedInput
        deleteView?.visibility = if (currentName.isEmpty()) View.INVISIBLE else View.VISIBLE
        positiveButton?.isEnabled = currentName.isNotEmpty()
    }

    private fun onApplyClick(button: Button, view: View) {
        if (view.isFastClick()) {
            return
        }
        if (!FileNameUtils.isValidFileName(currentName)) {
            Toast.makeText(button.context, R.string.simple_gallery_filename_invalid_characters, Toast.LENGTH_SHORT).show()
            return
        }

        // Example: dir "/x", postfix "mp4" and name "clip" check for /x/clip.mp4. If the name
        // still equals originTitle, or checkExists, dir or postfix is unset, the name is confirmed
        // without this check.
        if (checkExists && dir != null && postfix != null && originTitle != currentName) {
            if (File(dir, "$currentName.$postfix").exists()) {
                Toast.makeText(button.context, button.context.getString(R.string.simple_gallery_file_already_exists, "$currentName.$postfix"), Toast.LENGTH_SHORT).show()
            } else {
                listener?.onConfirm(currentName)
                dismiss()
            }
        } else {
            listener?.onConfirm(currentName)
            dismiss()
        }
    }

    private fun onCancelClick(view: View) {
        if (view.isFastClick()) {
            return
        }
        listener?.onCancel()
        dismiss()
    }

    private fun onClearClick(view: View) {
        if (view.isFastClick()) {
            return
        }
        // Clearing the text runs afterTextChanged with an empty string, which empties currentName
        // and disables OK.
        fileNameEdit?.setText(null)
        view.visibility = View.INVISIBLE
    }

    private fun onCancelDialog(di: DialogInterface) {
        listener?.onCancel()
    }

    private fun hideKeyboard() {
        fileNameEdit?.run {
            val imm = this@EditTextDialog.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    interface EditTextListener {
        fun onCancel()
        fun onConfirm(name : String)
    }

    companion object {
        private const val TAG = "EditTextDialog"
    }
}
