/*
 * Runs a floating hand-drawing layer over other screens, with a drawing surface, a bottom toolbar
 * that can be dragged, and panels for brush, eraser and shape settings. One shared instance comes
 * from getOrCreate(). open() inflates the layout once, restores brush shape, size and color from
 * PlayerSettings, wires each control to a static handler in the companion, and hands the view to
 * FloatWindowManager2 under one tag. The handlers change the CanvasView and write choices back to
 * PlayerSettings, while the erasing and brushPanelShown flags track which mode is active.
 * Recording state arrives through the RecorderListener callbacks, and close() removes the window,
 * unregisters the listener and drops the shared instance so the next getOrCreate() builds a fresh
 * one.
 */
package com.fenvaro.screen.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import app.player.BroadcastSender
import app.player.OrientationHelper
import app.player.PlayerSettings
import com.fenvaro.screen.library.mode.VideoInfo
import com.fenvaro.screen.library.recorder.RecorderManager
import com.fenvaro.screen.ui.R
import com.fenvaro.screen.ui.utils.getDimensionSafe
import com.fenvaro.screen.ui.utils.hasStoragePermission
import com.fenvaro.screen.ui.utils.showToast
import app.floatwindow2.FloatWindowManager2
import listener.PopupListener
import callback.RecorderListener

class HandPaintCanvas : RecorderListener {
    companion object {
        private const val TAG = "HandPaintedCanvas"
        private const val FLOAT_TAG = "hand_paint_canvas"

        /**
         * Volatile so that a thread reading instance outside the synchronized block in
         * getOrCreate() sees an object fully published by another thread.
         */
        @Volatile
        private var instance: HandPaintCanvas? = null

        /**
         * Double-checked: the unlocked read returns quickly once an instance exists, and the
         * second check inside the lock stops two threads that both saw null from each building
         * one. Building one runs init, which registers it with RecorderManager.
         */
        fun getOrCreate(): HandPaintCanvas {
            return instance ?: synchronized(this) {
                instance ?: HandPaintCanvas().also { instance = it }
            }
        }

        /**
         * Called from close(). After this the next getOrCreate() builds and registers a new
         * object, while any reference still held keeps pointing at the closed one.
         */
        fun clearInstance() {
            instance = null
        }

        /**
         * Asks FloatWindowManager2 about the window under this class's tag, so it works without an
         * instance.
         */
        fun isFloatingShowing(): Boolean {
            return FloatWindowManager2.isShowing(FLOAT_TAG)
        }

        /**
         * Only broadcasts a request when storage permission is held. The capture itself is done by
         * whoever receives the broadcast, and onUriReady here only logs.
         */
        @JvmStatic
        private fun onShotClick(context: Context, view: View) {
            if (context.hasStoragePermission()) {
                BroadcastSender.send(context, Intent("notify_screen_shot_permission2"))
            } else {
                context.showToast(R.string.request_storage_permission)
            }
        }

        /**
         * Each shape handler does nothing if its drawer is already active. Otherwise it stores the
         * drawer's index in PlayerSettings brush shape, switches the canvas, and resets all five
         * icons so only one shows as selected. The index mapping (0 PEN, 1 LINE, 2 ARROW, 3
         * RECTANGLE, 4 ELLIPSE) must match the when block in open(), which restores the choice on
         * the next open.
         */
        @JvmStatic
        private fun onLineDrawerClick(
            owner: HandPaintCanvas,
            shapeLine: ImageView,
            shapeCurve: ImageView,
            shapeArrow: ImageView,
            shapeBox: ImageView,
            shapeRound: ImageView,
            view: View
        ) {
            if (owner.canvas.getDrawer() != CanvasView.Drawer.LINE) {
                PlayerSettings.setBrushShape(1)
                owner.drawerType = CanvasView.Drawer.LINE
                owner.canvas.setDrawer(owner.drawerType)

                shapeLine.setImageResource(R.mipmap.ic_pop_beeline_selected)
                shapeCurve.setImageResource(R.mipmap.ic_pop_curve)
                shapeArrow.setImageResource(R.mipmap.ic_pop_arrow)
                shapeBox.setImageResource(R.mipmap.ic_pop_box)
                shapeRound.setImageResource(R.mipmap.ic_pop_round)
            }
        }

        /**
         * As in each shape handler, the first ImageView argument is the icon marked selected. The
         * call sites in open() pass the five icons in the matching order for each handler.
         */
        @JvmStatic
        private fun onPenDrawerClick(
            owner: HandPaintCanvas,
            shapeCurve: ImageView,
            shapeLine: ImageView,
            shapeArrow: ImageView,
            shapeBox: ImageView,
            shapeRound: ImageView,
            view: View
        ) {
            if (owner.canvas.getDrawer() != CanvasView.Drawer.PEN) {
                PlayerSettings.setBrushShape(0)
                owner.drawerType = CanvasView.Drawer.PEN
                owner.canvas.setDrawer(owner.drawerType)

                shapeCurve.setImageResource(R.mipmap.ic_pop_curve_selected)
                shapeLine.setImageResource(R.mipmap.ic_pop_beeline)
                shapeArrow.setImageResource(R.mipmap.ic_pop_arrow)
                shapeBox.setImageResource(R.mipmap.ic_pop_box)
                shapeRound.setImageResource(R.mipmap.ic_pop_round)
            }
        }

        @JvmStatic
        private fun onArrowDrawerClick(
            owner: HandPaintCanvas,
            shapeArrow: ImageView,
            shapeCurve: ImageView,
            shapeLine: ImageView,
            shapeBox: ImageView,
            shapeRound: ImageView,
            view: View
        ) {
            if (owner.canvas.getDrawer() != CanvasView.Drawer.ARROW) {
                PlayerSettings.setBrushShape(2)
                owner.drawerType = CanvasView.Drawer.ARROW
                owner.canvas.setDrawer(owner.drawerType)

                shapeArrow.setImageResource(R.mipmap.ic_pop_arrow_selected)
                shapeCurve.setImageResource(R.mipmap.ic_pop_curve)
                shapeLine.setImageResource(R.mipmap.ic_pop_beeline)
                shapeBox.setImageResource(R.mipmap.ic_pop_box)
                shapeRound.setImageResource(R.mipmap.ic_pop_round)
            }
        }

        @JvmStatic
        private fun onRectDrawerClick(
            owner: HandPaintCanvas,
            shapeBox: ImageView,
            shapeArrow: ImageView,
            shapeCurve: ImageView,
            shapeLine: ImageView,
            shapeRound: ImageView,
            view: View
        ) {
            if (owner.canvas.getDrawer() != CanvasView.Drawer.RECTANGLE) {
                PlayerSettings.setBrushShape(3)
                owner.drawerType = CanvasView.Drawer.RECTANGLE
                owner.canvas.setDrawer(owner.drawerType)

                shapeBox.setImageResource(R.mipmap.ic_pop_box_selected)
                shapeArrow.setImageResource(R.mipmap.ic_pop_arrow)
                shapeCurve.setImageResource(R.mipmap.ic_pop_curve)
                shapeLine.setImageResource(R.mipmap.ic_pop_beeline)
                shapeRound.setImageResource(R.mipmap.ic_pop_round)
            }
        }

        @JvmStatic
        private fun onEllipseDrawerClick(
            owner: HandPaintCanvas,
            shapeRound: ImageView,
            shapeBox: ImageView,
            shapeArrow: ImageView,
            shapeCurve: ImageView,
            shapeLine: ImageView,
            view: View
        ) {
            if (owner.canvas.getDrawer() != CanvasView.Drawer.ELLIPSE) {
                PlayerSettings.setBrushShape(4)
                owner.drawerType = CanvasView.Drawer.ELLIPSE
                owner.canvas.setDrawer(owner.drawerType)

                shapeRound.setImageResource(R.mipmap.ic_pop_round_selected)
                shapeBox.setImageResource(R.mipmap.ic_pop_box)
                shapeArrow.setImageResource(R.mipmap.ic_pop_arrow)
                shapeCurve.setImageResource(R.mipmap.ic_pop_curve)
                shapeLine.setImageResource(R.mipmap.ic_pop_beeline)
            }
        }

        /**
         * Order matters here. The erase panel is hidden first, then the strokes are cleared, and
         * erasing is reset before showBrushPanel so that call ends in drawing mode. If brush mode
         * was not already active, resetSelection true leaves the bottom toolbar visible and the
         * brush settings hidden.
         */
        @JvmStatic
        private fun onClearClick(owner: HandPaintCanvas, context: Context, rootView: View, view: View) {
            owner.hideErasePanel(context, rootView)
            owner.canvas.clear(context)
            owner.erasing = false
            owner.showBrushPanel(context, rootView, true)
        }

        /**
         * While a recording is running or paused, this asks for it to stop and closes the canvas
         * at once. Otherwise it asks for recording permission, and the toolbar icon switches to
         * pause later through start().
         */
        @JvmStatic
        private fun onRecordClick(context: Context, owner: HandPaintCanvas, view: View) {
            if (RecorderManager.isRecording || RecorderManager.isPaused) {
                BroadcastSender.send(context, Intent("notify_screen_record_stop"))
                owner.close()
            } else {
                BroadcastSender.send(context, Intent("notify_screen_record_permission"))
            }
        }

        /**
         * Drags moveView, the bottom toolbar, by the change in raw screen coordinates, which stay
         * fixed while the view itself moves. Returning true consumes ACTION_DOWN, and that is
         * needed to keep receiving the MOVE events of the same gesture.
         */
        @JvmStatic
        private fun onMoveTouch(owner: HandPaintCanvas, moveView: View, rootView: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.d(TAG, "手指按下")
                    owner.lastTouchX = event.rawX.toInt()
                    owner.lastTouchY = event.rawY.toInt()
                }

                MotionEvent.ACTION_MOVE -> {
                    owner.rawX = event.rawX.toInt()
                    owner.rawY = event.rawY.toInt()

                    // The delta is measured from the last point at which the view actually moved,
                    // not from the previous event.
                    owner.deltaX = owner.rawX - owner.lastTouchX
                    owner.deltaY = owner.rawY - owner.lastTouchY

                    owner.targetX = (moveView.x + owner.deltaX).toInt()
                    owner.targetY = (moveView.y + owner.deltaY).toInt()

                    // Ignore movements of 5 px or less
                    if (Math.abs(owner.deltaX) > 5 || Math.abs(owner.deltaY) > 5) {
                        // lastTouchX and lastTouchY are only updated after a real move, so small
                        // steps add up. Down at x 100, then 103 (delta 3, ignored), then 107 moves
                        // the view by 7. The clamp keeps the view inside the window: with a
                        // maximum width of 1080 and a view 300 wide, a target x of 900 becomes
                        // 780.
                        if (owner.targetX < 0) {
                            owner.targetX = 0
                        } else if (owner.targetX + moveView.width > owner.getMaxWidth()) {
                            owner.targetX = owner.getMaxWidth() - moveView.width
                        }
                        moveView.x = owner.targetX.toFloat()

                        // The same clamp on the vertical axis against getMaxHeight(). Each axis is
                        // checked on its own, so one can hit its bound while the other still
                        // moves.
                        if (owner.targetY < 0) {
                            owner.targetY = 0
                        } else if (owner.targetY + moveView.height > owner.getMaxHeight()) {
                            owner.targetY = owner.getMaxHeight() - moveView.height
                        }
                        moveView.y = owner.targetY.toFloat()

                        owner.lastTouchX = owner.rawX
                        owner.lastTouchY = owner.rawY
                    }
                }
            }
            return true
        }

        @JvmStatic
        private fun onUndoClick(owner: HandPaintCanvas, view: View) {
            // The guard turns a tap with empty history into a no-op. The icon state comes from the
            // callback set in open().
            if (owner.canvas.canUndo()) {
                owner.canvas.undo()
            }
        }

        @JvmStatic
        private fun onRedoClick(owner: HandPaintCanvas, view: View) {
            if (owner.canvas.canRedo()) {
                owner.canvas.redo()
            }
        }

        @JvmStatic
        private fun onCancelClick(owner: HandPaintCanvas, view: View) {
            owner.close()
        }

        @JvmStatic
        private fun onCloseEraseClick(owner: HandPaintCanvas, context: Context, rootView: View, view: View) {
            owner.hideErasePanel(context, rootView)
        }

        @JvmStatic
        private fun onPaintClick(owner: HandPaintCanvas, context: Context, rootView: View, view: View) {
            owner.showBrushPanel(context, rootView, false)
        }

        /**
         * A first tap switches into eraser mode, and a tap while already erasing opens the eraser
         * size panel (see showErasePanel).
         */
        @JvmStatic
        private fun onEraseClick(owner: HandPaintCanvas, context: Context, rootView: View, view: View) {
            owner.showErasePanel(context, rootView)
        }

        @JvmStatic
        private fun onCloseBrushClick(owner: HandPaintCanvas, context: Context, rootView: View, view: View) {
            owner.hideBrushPanel(context, rootView)
        }

        /**
         * Runs on every global layout pass of the picker's tree, so it refreshes only while the
         * brush settings panel is visible.
         */
        @JvmStatic
        private fun refreshColorPicker(brushSettingScrollView: ConstraintLayout, seekColorPicker: ColorPickerView) {
            if (brushSettingScrollView.visibility == View.VISIBLE) {
                seekColorPicker.refresh()
            }
        }
    }

    /**
     * Set in open() from the inflated layout. The companion handlers and ColorChangeListener reach
     * it through the owner, so none of them may run before open() has built the window.
     */
    private lateinit var canvas: CanvasView

    /**
     * Drag state for onMoveTouch, kept between the touch events of one gesture.
     */
    private var rawX = 0
    private var rawY = 0
    private var deltaX = 0
    private var deltaY = 0
    private var lastTouchX = 0
    private var lastTouchY = 0
    private var targetX = 0
    private var targetY = 0
    /**
     * Window size cached by updateCanvasSize() once it is nonzero, and overwritten by
     * setOrientation(). getMaxWidth() and getMaxHeight() derive the drag bounds from it.
     */
    private var canvasWidth = 0
    private var canvasHeight = 0
    /**
     * Set from PlayerSettings brush shape in open(). A stored value outside 0 to 4 leaves it
     * unassigned, and canvas.setDrawer(drawerType) then throws.
     */
    private lateinit var drawerType: CanvasView.Drawer

    /**
     * Mode flags. showErasePanel sets erasing and clears brushPanelShown, and showBrushPanel does
     * the reverse, so after either call at most one is true. Each method uses its own flag to tell
     * a first tap, which switches mode, from a repeat tap, which opens its settings panel.
     */
    private var erasing = false
    private var brushPanelShown = false

    /**
     * Stroke widths in pixels, from resources or PlayerSettings. Each mode re-applies its own
     * width to the canvas when it is entered.
     */
    private var eraserSize = 0f
    private var brushSize = 0f
    private var strokeColor = 0

    /**
     * Created by setupConstraintSets() in open(), so applyOrientation() may only run after that.
     * The portrait sets are unchanged copies of the inflated layout, and the landscape sets are
     * the same copies with edits.
     */
    private lateinit var landscapeConstraintSet: ConstraintSet
    private lateinit var portraitConstraintSet: ConstraintSet
    private lateinit var landscapeBrushConstraintSet: ConstraintSet
    private lateinit var portraitBrushConstraintSet: ConstraintSet
    private lateinit var landscapeShapeConstraintSet: ConstraintSet
    private lateinit var portraitShapeConstraintSet: ConstraintSet

    /**
     * Kept as a field so that close() can remove the same listener object that open() added.
     */
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Only onDismiss acts. It sends the same streaming broadcast that open() sends when the canvas
     * appears, so receivers hear about both.
     */
    class StreamNotifyDismissListener(private val context: Context) : PopupListener {
        override fun onShow() {}
        override fun onHide() {}
        override fun onPrepare() {}
        override fun onDismiss() {
            BroadcastSender.send(context, Intent("notify_change_streaming"))
        }
        override fun onDestroy() {}
        override fun onSizeChanged(width: Int, height: Int) {}
        override fun onAnimationStart() {}
        override fun onAnimationEnd() {}
        override fun onPositionChanged(x: Int, y: Int) {}
    }

    /**
     * Each new instance registers itself for recording events, and close() removes it again.
     */
    init {
        RecorderManager.addRecordCallback(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    fun open(context: Context) {
        // If the window still exists, for instance after hide(), it is only shown again. The
        // views, listeners and settings from the first open are kept and nothing is reloaded.
        if (FloatWindowManager2.getFloatWindow(FLOAT_TAG) != null) {
            FloatWindowManager2.getFloatWindow(FLOAT_TAG).show()
        } else {
            Log.d(TAG, "openopenopenopen")
            val rootView = View.inflate(context, R.layout.layout_hand_painted_canvas, null)
            // Constraint sets must be cloned before any orientation is applied, so that the
            // portrait sets hold the layout as inflated.
            setupConstraintSets(context, rootView)

            val current = OrientationHelper.getOrientation()
            // Orientation 0 is treated as landscape here and in getMaxWidth(). Any other value
            // keeps the inflated portrait layout.
            if (current == 0) {
                applyOrientation(0, rootView as ConstraintLayout)
            }

            canvas = rootView.findViewById(R.id.canvas)
            val eraseSizeView = rootView.findViewById<CircularView>(R.id.v_erase_size)
            val brushSizeView = rootView.findViewById<CircularView>(R.id.v_brush_size)
            val colorCircularView = rootView.findViewById<ColorCircularView>(R.id.v_color_circle)

            val shapeLine = rootView.findViewById<ImageView>(R.id.iv_shape_line)
            val shapeCurve = rootView.findViewById<ImageView>(R.id.iv_shape_curve)
            val shapeArrow = rootView.findViewById<ImageView>(R.id.iv_shape_arrow)
            val shapeBox = rootView.findViewById<ImageView>(R.id.iv_shape_box)
            val shapeRound = rootView.findViewById<ImageView>(R.id.iv_shape_round)

            val ivFloating = rootView.findViewById<ImageView>(R.id.iv_floating)
            val ivReturn = rootView.findViewById<ImageView>(R.id.iv_return)
            val ivBack = rootView.findViewById<ImageView>(R.id.iv_back)
            val ivMove = rootView.findViewById<ImageView>(R.id.iv_move)
            val layoutBottom = rootView.findViewById<View>(R.id.layout_bottom)

            // The drag handle moves layoutBottom, the whole toolbar, rather than itself.
            ivMove.setOnTouchListener { v, event ->
                onMoveTouch(this, layoutBottom, v, event)
            }

            ivBack.setOnClickListener {
                onUndoClick(this , it)
            }

            // The callback reports redo availability first, then undo. Each icon gets the plain
            // resource when its action is possible and the enabled-suffixed resource when it is
            // not.
            canvas.setCallback { isRedoAvailable, isUndoAvailable ->
                if (isRedoAvailable) {
                    ivReturn.setImageResource(R.mipmap.ic_pop_return)
                } else {
                    ivReturn.setImageResource(R.mipmap.ic_pop_return_enabled)
                }
                if (isUndoAvailable) {
                    ivBack.setImageResource(R.mipmap.ic_pop_back)
                } else {
                    ivBack.setImageResource(R.mipmap.ic_pop_back_enabled)
                }
            }

            ivReturn.setOnClickListener {
                onRedoClick(this , it)
            }

            // The record icon reflects the recorder only at this moment. Later changes arrive
            // through start() and stop().
            if (RecorderManager.isRecording || RecorderManager.isPaused) {
                ivFloating.setImageResource(R.mipmap.ic_pop_pause)
            } else {
                ivFloating.setImageResource(R.mipmap.ic_pop_record)
            }
            ivFloating.setOnClickListener {
                onRecordClick(context, this, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_shot).setOnClickListener {
                onShotClick(context, it)
            }

            // Only the saved shape's icon is changed here, and the other four keep the images from
            // the layout.
            when (PlayerSettings.brushShape) {
                0 -> {
                    shapeCurve.setImageResource(R.mipmap.ic_pop_curve_selected)
                    drawerType = CanvasView.Drawer.PEN
                }
                1 -> {
                    shapeLine.setImageResource(R.mipmap.ic_pop_beeline_selected)
                    drawerType = CanvasView.Drawer.LINE
                }
                2 -> {
                    shapeArrow.setImageResource(R.mipmap.ic_pop_arrow_selected)
                    drawerType = CanvasView.Drawer.ARROW
                }
                3 -> {
                    shapeBox.setImageResource(R.mipmap.ic_pop_box_selected)
                    drawerType = CanvasView.Drawer.RECTANGLE
                }
                4 -> {
                    shapeRound.setImageResource(R.mipmap.ic_pop_round_selected)
                    drawerType = CanvasView.Drawer.ELLIPSE
                }
            }

            // Must follow the when block, because drawerType is lateinit and gets its value only
            // there.
            canvas.setDrawer(drawerType)

            shapeLine.setOnClickListener {
                onLineDrawerClick(this, shapeLine, shapeCurve, shapeArrow, shapeBox, shapeRound, it)
            }
            shapeCurve.setOnClickListener {
                onPenDrawerClick(this, shapeCurve, shapeLine, shapeArrow, shapeBox, shapeRound, it)
            }
            shapeArrow.setOnClickListener {
                onArrowDrawerClick(this, shapeArrow, shapeCurve, shapeLine, shapeBox, shapeRound, it)
            }
            shapeBox.setOnClickListener {
                onRectDrawerClick(this, shapeBox, shapeArrow, shapeCurve, shapeLine, shapeRound, it)
            }
            shapeRound.setOnClickListener {
                onEllipseDrawerClick(this, shapeRound, shapeBox, shapeArrow, shapeCurve, shapeLine, it)
            }

            // Brush size is stored in PlayerSettings brushSize, and eraser size in eraseSize.
            // Zero or less means nothing saved yet, so the default dimension is used.
            brushSize = if (PlayerSettings.brushSize > 0) {
                PlayerSettings.brushSize
            } else {
                context.resources.getDimension(R.dimen.paint_default_size)
            }

            eraserSize = if (PlayerSettings.eraseSize > 0) {
                PlayerSettings.eraseSize
            } else {
                context.resources.getDimension(R.dimen.paint_default_size)
            }

            eraseSizeView.setViewWidth(eraserSize)
            eraseSizeView.invalidate()

            brushSizeView.setViewWidth(brushSize)
            brushSizeView.invalidate()

            // Converted before the seek bars are set. A saved size below paint_mim_dimen gives a
            // negative progress and one far above paint_max_dimen gives a value past the bar's
            // maximum, and the SeekBar clamps either into its range.
            val eraserProgress = dimenToProgress(context, eraserSize)
            val brushProgress = dimenToProgress(context, brushSize)

            rootView.findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
                onCancelClick(this, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_close_erase_setting).setOnClickListener {
                onCloseEraseClick(this, context, rootView, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_paint).setOnClickListener {
                onPaintClick(this, context, rootView, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_erase).setOnClickListener {
                onEraseClick(this, context, rootView, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
                onClearClick(this, context, rootView, it)
            }

            rootView.findViewById<ImageView>(R.id.iv_close_brush_setting).setOnClickListener {
                onCloseBrushClick(this, context, rootView, it)
            }

            val brushSettingScrollView = rootView.findViewById<ConstraintLayout>(R.id.layout_brush_setting)
            val seekColorPicker = rootView.findViewById<ColorPickerView>(R.id.seek_color_picker)

            // Refreshes the color picker after layout passes, as long as the brush panel is
            // visible.
            globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                refreshColorPicker(brushSettingScrollView, seekColorPicker)
            }

            seekColorPicker.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener)

            // Stroke color is stored in PlayerSettings brush color. The value 0 means not saved
            // and falls back to colorAccent, so a fully transparent black can never be restored.
            strokeColor = if (PlayerSettings.brushColor != 0) {
                PlayerSettings.brushColor
            } else {
                ResourcesCompat.getColor(context.resources, R.color.colorAccent, null)
            }

            colorCircularView.setViewColor(strokeColor)
            colorCircularView.invalidate()

            // The canvas starts with the brush color and width. The eraser width is applied only
            // when eraser mode is entered.
            canvas.setPaintStrokeColor(strokeColor)
            canvas.setPaintStrokeWidth(brushSize)

            // ColorChangeListener applies each picked color to the preview circle, the canvas
            // paint and PlayerSettings.
            seekColorPicker.setOnColorPickerChangeListener(ColorChangeListener(colorCircularView, this))

            val seekBrushSize = rootView.findViewById<SeekBar>(R.id.seekbar_brush_size)
            // Progress is set before the listener is attached, so the restored value is not
            // written back through onProgressChanged.
            seekBrushSize.progress = brushProgress
            seekBrushSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Every change, by the user or by code, recomputes the width from progress,
                    // shows it in the preview circle, applies it to the canvas and stores it.
                    brushSize = getProgressDimen(context, progress)
                    brushSizeView.setViewWidth(brushSize)
                    canvas.setPaintStrokeWidth(brushSize)
                    PlayerSettings.setBrushSize(brushSize)
                    brushSizeView.invalidate()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // The eraser bar follows the same pattern with eraserSize and PlayerSettings
            // eraseSize, and it sends its width to the canvas paint straight away whichever mode
            // the canvas is in.
            val seekEraseSize = rootView.findViewById<SeekBar>(R.id.seekbar_size)
            seekEraseSize.progress = eraserProgress
            seekEraseSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    eraserSize = getProgressDimen(context, progress)
                    eraseSizeView.setViewWidth(eraserSize)
                    canvas.setPaintStrokeWidth(eraserSize)
                    PlayerSettings.setEraseSize(eraserSize)
                    eraseSizeView.invalidate()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // The window is built with the application context at position 0,0, draggable and
            // touchable, under FLOAT_TAG so that every other method can find it.
            FloatWindowManager2.builder(context.applicationContext)
                .setTag(FLOAT_TAG)
                .setX(0).setY(0).setDraggable(true)
                .setTouchable(true).setView(rootView)
                .setGravity(1)
                .setOutsideTouchable(true)
                .setPopupListener(StreamNotifyDismissListener(context))
                .build()

            // Shown only if the build registered a window under the tag.
            if (FloatWindowManager2.getFloatWindow(FLOAT_TAG) != null) {
                FloatWindowManager2.getFloatWindow(FLOAT_TAG).show()
            }

            Log.d(TAG, "canvas open")
            // An open camera float window is closed when the canvas opens.
            if (CameraFloatManager.isShowing()) {
                CameraFloatManager.getOrCreateInstance().closeCamera()
            }

            BroadcastSender.send(context, Intent("notify_change_streaming"))
            // brushPanelShown starts false, so this takes the full setup branch: draw mode and
            // brush width, with the brush settings panel visible and the toolbar hidden.
            showBrushPanel(context, rootView, false)
        }
    }

    /**
     * Every step runs inside one try, so an exception in any step skips the rest silently. The
     * layout listener is removed while the window still exists, because the picker view is found
     * through it. After that the recorder callback and the shared instance are dropped and the
     * window is removed. A separate window tagged hand_painted is shown again if it exists and is
     * hidden.
     */
    fun close() {
        Log.d(TAG, "关闭手绘")
        try {
            if (FloatWindowManager2.getFloatWindow(FLOAT_TAG) != null) {
                val floatWindow = FloatWindowManager2.getFloatWindow(FLOAT_TAG)
                val view = floatWindow.view
                if (view != null) {
                    val colorPickView = view.findViewById<View>(R.id.seek_color_picker)
                    if (colorPickView != null) {
                        val observer: ViewTreeObserver? = colorPickView.viewTreeObserver
                        if (observer != null) {
                            observer.removeOnGlobalLayoutListener(globalLayoutListener)
                        }
                    }
                }
            }

            RecorderManager.removeRecordCallback(this)
            clearInstance()
            FloatWindowManager2.removeFloatWindow(FLOAT_TAG)

            if (FloatWindowManager2.getFloatWindow("hand_painted") != null) {
                val streamFloatWindow = FloatWindowManager2.getFloatWindow("hand_painted")
                if (!streamFloatWindow.isShowing) {
                    streamFloatWindow.show()
                }
            }
        } catch (e: Exception) {
            // Ignore exceptions
        }
    }

    /**
     * Hides the whole float window, which open() can later show again without rebuilding it.
     */
    fun hide() {
        Log.d(TAG, "隐藏画板")
        if (isFloatingShowing() && FloatWindowManager2.getFloatWindow(FLOAT_TAG) != null) {
            FloatWindowManager2.getFloatWindow(FLOAT_TAG).hide()
        }
    }

    /**
     * Unlike hide(), keeps the window and only switches its root view between VISIBLE and
     * INVISIBLE. Nothing happens if the window or its view is gone.
     */
    fun showView() {
        val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG) ?: return
        val customView = floatWindowInfo.view ?: return
        Log.d(TAG, "显示画板2")
        customView.visibility = View.VISIBLE
    }

    fun hideView() {
        val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG) ?: return
        val customView = floatWindowInfo.view ?: return
        Log.d(TAG, "隐藏画板2")
        customView.visibility = View.INVISIBLE
    }

    /**
     * When brush mode is already active, this only swaps the bottom toolbar for the brush settings
     * panel. Otherwise it enters draw mode (icons, drawer, DRAW mode, stroke style, brush width)
     * and then picks panels. With resetSelection false the settings panel ends visible and the
     * toolbar hidden, and with true the toolbar ends visible and the settings hidden. The last
     * check ensures the toolbar shows whenever the settings panel does not.
     */
    private fun showBrushPanel(context: Context, rootView: View, resetSelection: Boolean) {
        if (brushPanelShown) {
            rootView.findViewById<View>(R.id.layout_bottom).visibility = View.INVISIBLE
            rootView.findViewById<View>(R.id.layout_brush_setting).visibility = View.VISIBLE
        } else {
            rootView.findViewById<View>(R.id.layout_bottom).visibility = View.INVISIBLE
            rootView.findViewById<View>(R.id.layout_brush_setting).visibility = View.VISIBLE
            brushPanelShown = true
            rootView.findViewById<ImageView>(R.id.iv_erase).setImageResource(R.mipmap.ic_pop_erase)
            rootView.findViewById<ImageView>(R.id.iv_paint).setImageResource(R.mipmap.ic_pop_brush_selected)

            // drawerType is re-applied because switchToEraser forced the PEN drawer.
            canvas.setDrawer(drawerType)
            canvas.setMode(CanvasView.Mode.DRAW)
            canvas.setPaintStyle(Paint.Style.STROKE)
            canvas.setPaintStrokeWidth(brushSize)

            if (erasing) {
                rootView.findViewById<View>(R.id.layout_bottom).visibility = View.INVISIBLE
                rootView.findViewById<View>(R.id.layout_brush_setting).visibility = View.VISIBLE
            }

            if (resetSelection) {
                rootView.findViewById<View>(R.id.layout_bottom).visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.layout_brush_setting).visibility = View.INVISIBLE
            }

            if (rootView.findViewById<View>(R.id.layout_brush_setting).visibility != View.VISIBLE) {
                rootView.findViewById<View>(R.id.layout_bottom).visibility = View.VISIBLE
            }
        }
        erasing = false
    }

    /**
     * Closing the settings panel keeps brush mode and changes only visibility.
     */
    private fun hideBrushPanel(context: Context, rootView: View) {
        rootView.findViewById<View>(R.id.layout_brush_setting).visibility = View.INVISIBLE
        rootView.findViewById<View>(R.id.layout_bottom).visibility = View.VISIBLE
    }

    /**
     * The first call after drawing switches the canvas to the eraser and swaps the icons. It opens
     * the eraser settings only if brush mode was active before; otherwise the toolbar stays. A
     * call while already erasing just opens the eraser settings panel.
     */
    private fun showErasePanel(context: Context, rootView: View) {
        if (erasing) {
            rootView.findViewById<View>(R.id.layout_bottom).visibility = View.INVISIBLE
            rootView.findViewById<View>(R.id.layout_erase_setting).visibility = View.VISIBLE
        } else {
            erasing = true
            switchToEraser(context)

            rootView.findViewById<ImageView>(R.id.iv_erase).setImageResource(R.mipmap.ic_pop_erase_selected)
            rootView.findViewById<ImageView>(R.id.iv_paint).setImageResource(R.mipmap.ic_pop_brush)

            if (brushPanelShown) {
                rootView.findViewById<View>(R.id.layout_bottom).visibility = View.INVISIBLE
                rootView.findViewById<View>(R.id.layout_erase_setting).visibility = View.VISIBLE
            }
        }
        brushPanelShown = false
    }

    private fun hideErasePanel(context: Context, rootView: View) {
        rootView.findViewById<View>(R.id.layout_erase_setting).visibility = View.INVISIBLE
        rootView.findViewById<View>(R.id.layout_bottom).visibility = View.VISIBLE
    }

    /**
     * Maps progress onto a linear scale of 100 steps between paint_mim_dimen and paint_max_dimen,
     * capped at the maximum. With a minimum of 4 px and a maximum of 44 px, each step is 0.4 px,
     * so progress 50 gives 24 px.
     */
    private fun getProgressDimen(context: Context, progress: Int): Float {
        val minSize = context.resources.getDimension(R.dimen.paint_mim_dimen)
        val maxSize = context.resources.getDimension(R.dimen.paint_max_dimen)
        val targetSize = minSize + (maxSize - minSize) / 100 * progress
        return if (targetSize > maxSize) maxSize else targetSize
    }

    /**
     * Inverse of getProgressDimen, truncated toward zero. On the same 4 to 44 px scale, 24 px
     * gives (24 - 4) / 0.4 = 50, and a value below the minimum gives a negative result.
     */
    private fun dimenToProgress(context: Context, pixelValue: Float): Int {
        val minSize = context.resources.getDimension(R.dimen.paint_mim_dimen)
        val maxSize = context.resources.getDimension(R.dimen.paint_max_dimen)
        return ((pixelValue - minSize) / ((maxSize - minSize) / 100)).toInt()
    }

    /**
     * Eraser strokes use the PEN drawer whatever shape is saved, and showBrushPanel restores
     * drawerType afterwards.
     */
    private fun switchToEraser(context: Context) {
        canvas.setDrawer(CanvasView.Drawer.PEN)
        canvas.setMode(CanvasView.Mode.ERASER)
        canvas.setPaintStrokeWidth(eraserSize)
    }

    /**
     * In orientation 0 the horizontal bound is the longer side of the cached window size,
     * otherwise the shorter side. A window cached as 1080 by 2340 gives 2340 in orientation 0 and
     * 1080 otherwise.
     */
    private fun getMaxWidth(): Int {
        updateCanvasSize()
        return if (OrientationHelper.getOrientation() == 0) {
            if (canvasWidth > canvasHeight) canvasWidth else canvasHeight
        } else {
            if (canvasWidth < canvasHeight) canvasWidth else canvasHeight
        }
    }

    /**
     * The mirror of getMaxWidth(): the shorter side in orientation 0 and the longer one otherwise.
     */
    private fun getMaxHeight(): Int {
        updateCanvasSize()
        return if (OrientationHelper.getOrientation() == 0) {
            if (canvasWidth < canvasHeight) canvasWidth else canvasHeight
        } else {
            if (canvasWidth > canvasHeight) canvasWidth else canvasHeight
        }
    }

    /**
     * Reads each side from the window's view only while the cached value is below 1, because a
     * view that has not been laid out reports zero. Once set, a value stays until setOrientation()
     * overwrites it.
     */
    private fun updateCanvasSize() {
        if (canvasWidth < 1) {
            val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG)
            if (floatWindowInfo != null) {
                val view = floatWindowInfo.view
                if (view != null) {
                    canvasWidth = view.width
                }
            }
        }
        if (canvasHeight < 1) {
            val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG)
            if (floatWindowInfo != null) {
                val view = floatWindowInfo.view
                if (view != null) {
                    canvasHeight = view.height
                }
            }
        }
    }

    /**
     * A stop resets the icon and closes the whole canvas, and a start shows the pause icon.
     * Nothing happens when the window, its view or the record icon is missing.
     */
    fun updateRecordIcon(isStop: Boolean) {
        val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG) ?: return
        val customView = floatWindowInfo.view ?: return
        val ivRecord = customView.findViewById<ImageView>(R.id.iv_floating) ?: return
        if (isStop) {
            ivRecord.setImageResource(R.mipmap.ic_pop_record)
            close()
        } else {
            ivRecord.setImageResource(R.mipmap.ic_pop_pause)
        }
    }

    /**
     * Both kinds of set are cloned from the layout as inflated, and only the landscape ones are
     * then edited. Applying the portrait sets later therefore brings back the original positions.
     */
    private fun setupConstraintSets(context: Context, rootView: View) {
        val baseView = rootView as ConstraintLayout
        val settingLayout = baseView.findViewById<ConstraintLayout>(R.id.layout_setting)
        val brushSettingLayout = baseView.findViewById<ConstraintLayout>(R.id.layout_brush_setting)
        val brushShapeLayout = baseView.findViewById<ConstraintLayout>(R.id.layout_brush_shape)

        portraitConstraintSet = ConstraintSet()
        portraitBrushConstraintSet = ConstraintSet()
        portraitShapeConstraintSet = ConstraintSet()

        portraitConstraintSet.clone(baseView)
        portraitBrushConstraintSet.clone(brushSettingLayout)
        portraitShapeConstraintSet.clone(brushShapeLayout)

        landscapeConstraintSet = ConstraintSet()
        landscapeBrushConstraintSet = ConstraintSet()
        landscapeShapeConstraintSet = ConstraintSet()

        landscapeConstraintSet.clone(baseView)
        landscapeBrushConstraintSet.clone(brushSettingLayout)
        landscapeShapeConstraintSet.clone(brushShapeLayout)

        // Landscape uses its own bottom margin for the toolbar.
        landscapeConstraintSet.setMargin(
            R.id.layout_bottom,
            ConstraintSet.BOTTOM,
            getDimensionSafe(context, R.dimen.paint_canvas_bottom_bottom_margin_land).toInt()
        )

        // In landscape the shape panel takes 30 percent of the brush panel's width, and the
        // selector settings sit to its right, aligned to its top.
        landscapeBrushConstraintSet.constrainPercentWidth(R.id.layout_brush_shape, 0.3f)
        landscapeBrushConstraintSet.connect(
            R.id.layout_brush_selector_setting,
            ConstraintSet.START,
            R.id.layout_brush_shape,
            ConstraintSet.END
        )
        landscapeBrushConstraintSet.connect(
            R.id.layout_brush_selector_setting,
            ConstraintSet.TOP,
            R.id.layout_brush_shape,
            ConstraintSet.TOP
        )

        // Landscape rearranges the shape icons. The line icon gets a start margin and the arrow is
        // pinned to the parent end. The box drops below the line at the parent start, and the
        // round icon sits beside the box, top-aligned, ending where the curve ends.
        landscapeShapeConstraintSet.setMargin(
            R.id.iv_shape_line,
            ConstraintSet.START,
            getDimensionSafe(context, R.dimen.paint_land_start_margin).toInt()
        )
        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_arrow,
            ConstraintSet.END,
            ConstraintSet.PARENT_ID,
            ConstraintSet.END,
            getDimensionSafe(context, R.dimen.paint_land_end_margin).toInt()
        )

        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_box,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START
        )
        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_box,
            ConstraintSet.TOP,
            R.id.iv_shape_line,
            ConstraintSet.BOTTOM,
            getDimensionSafe(context, R.dimen.paint_land_top_margin).toInt()
        )
        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_box,
            ConstraintSet.END,
            R.id.iv_shape_line,
            ConstraintSet.END
        )

        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_round,
            ConstraintSet.START,
            R.id.iv_shape_box,
            ConstraintSet.END
        )
        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_round,
            ConstraintSet.TOP,
            R.id.iv_shape_box,
            ConstraintSet.TOP
        )
        landscapeShapeConstraintSet.connect(
            R.id.iv_shape_round,
            ConstraintSet.END,
            R.id.iv_shape_curve,
            ConstraintSet.END
        )
    }

    /**
     * Refreshes the cached window size before re-laying out, so drag bounds use the size at call
     * time. Nothing happens before open() has built the window.
     */
    fun setOrientation(orientation: Int, context: Context) {
        val floatWindowInfo = FloatWindowManager2.getFloatWindow(FLOAT_TAG) ?: return
        val customView = floatWindowInfo.view ?: return
        canvasWidth = customView.width
        canvasHeight = customView.height

        Log.d(TAG, "setOrientation")
        applyOrientation(orientation, customView as ConstraintLayout)
    }

    /**
     * Visibilities are saved first and restored after the sets are applied, because
     * ConstraintSet.applyTo also sets each child's visibility as recorded when it was cloned, and
     * that would otherwise open or close panels. Any exception skips the remaining steps silently.
     */
    private fun applyOrientation(orientation: Int, baseLayout: ConstraintLayout) {
        try {
            val settingLayout = baseLayout.findViewById<ConstraintLayout>(R.id.layout_setting)
            val settingVisibility = settingLayout.visibility

            val bottomLayout = baseLayout.findViewById<View>(R.id.layout_bottom)
            val bottomVisibility = bottomLayout.visibility

            val eraseLayout = baseLayout.findViewById<View>(R.id.layout_erase_setting)
            val eraseVisibility = eraseLayout.visibility

            val brushLayout = baseLayout.findViewById<ConstraintLayout>(R.id.layout_brush_setting)
            val shapeLayout = baseLayout.findViewById<ConstraintLayout>(R.id.layout_brush_shape)

            val brushLayoutVisibility = brushLayout.visibility
            if (orientation == 0) {
                landscapeBrushConstraintSet.setVisibility(R.id.layout_brush_setting, brushLayout.visibility)
                landscapeConstraintSet.applyTo(baseLayout)
                landscapeBrushConstraintSet.applyTo(brushLayout)
                landscapeShapeConstraintSet.applyTo(shapeLayout)
            } else {
                Log.d(TAG, "改变画刷到竖屏")
                portraitBrushConstraintSet.setVisibility(R.id.layout_brush_setting, brushLayout.visibility)
                portraitConstraintSet.applyTo(baseLayout)
                portraitBrushConstraintSet.applyTo(brushLayout)
                portraitShapeConstraintSet.applyTo(shapeLayout)
            }

            brushLayout.visibility = brushLayoutVisibility
            eraseLayout.visibility = eraseVisibility
            settingLayout.visibility = settingVisibility
            bottomLayout.visibility = bottomVisibility
        } catch (e: Exception) {
            // Ignore exceptions
        }
    }

    /**
     * Only start() and stop() act on recording events. The others are empty, apart from a log when
     * a screenshot finishes.
     */
    override fun onResumed() {}

    override fun onTick(durationMillis: Long) {}

    override fun onStopped(videoInfo: VideoInfo?) {}

    override fun onUriReady(imageUri: Uri?) {
        Log.d(TAG, "完成截图")
    }

    override fun onPaused() {}

    /**
     * Recording has started, so the toolbar icon switches to pause.
     */
    override fun start() {
        updateRecordIcon(false)
    }

    /**
     * Returns false. updateRecordIcon(true) closes the canvas, which also unregisters this
     * listener.
     */
    override fun stop(): Boolean {
        updateRecordIcon(true)
        return false
    }

    /**
     * Only onColorChanged acts: it updates the preview circle, sets the canvas paint color and
     * stores the color in PlayerSettings. It reads the outer class's private canvas, so it must
     * not fire before open() has set it.
     */
    class ColorChangeListener(
        private val colorCircularView: ColorCircularView,
        private val owner: HandPaintCanvas
    ) : ColorPickerView.ColorPickerListener {

        override fun onColorPickStart(view: ColorPickerView?) {
        }

        override fun onColorChanged(view: ColorPickerView?, color: Int) {
            colorCircularView.setViewColor(color)
            colorCircularView.invalidate()

            val canvas = owner.canvas
            canvas.setPaintStrokeColor(color)
            PlayerSettings.setBrushColor(color)
        }

        override fun onColorPickEnd(view: ColorPickerView?) {
        }
    }
}
