// Stand-in for the native video editor's preview surface (com.fenvaro.media.matrix): a plain
// black view holding its editor.
package com.fenvaro.media.matrix.video.editor

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

class CoVideoEditorView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val editor = CoVideoEditor()

    init {
        setBackgroundColor(Color.BLACK)
    }
}
