package com.fenvaro.screen.ui.activity

/** Values of the "theme" preference: follow the system, light, or dark. */
object Theme {
    const val SYSTEM = 1
    const val LIGHT = 2
    const val BLACK = 3
}
