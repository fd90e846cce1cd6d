package com.fenvaro.screen.recorder.app

import m5.a_2

/**
 * Declares no members of its own, so all behaviour comes from the superclass.
 */
class GlideModule : a_2()
