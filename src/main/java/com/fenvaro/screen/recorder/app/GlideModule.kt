/*
 * Declares an empty AppGlideModule subclass that overrides none of the base behaviour.
 */
package com.fenvaro.screen.recorder.app

import com.bumptech.glide.module.AppGlideModule

class GlideModule : AppGlideModule()
