package com.fenvaro.timeline.rangeview

/** What a drag on a [RangeView] is doing. */
enum class DraggingState {
    NO_DRAGGING, DRAGGING_LEFT_TOGGLE, DRAGGING_RIGHT_TOGGLE, DRAGGING_SEEK_TOGGLE, DRAGGING_SEEK_END, DRAGGING_RANGE_END
}
