/*
 * Eight gradient orientation constants for shapes; their declaration order fixes each ordinal.
 */
package com.fenvaro.ui.cast.widget.shape;

public enum ShapeGradientOrientation {
    TR_BL , RIGHT_LEFT, BR_TL, BOTTOM_TOP, BL_TR, LEFT_RIGHT, TL_BR, TOP_BOTTOM
}
