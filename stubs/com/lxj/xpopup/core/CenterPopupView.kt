// Stands in for XPopup's CenterPopupView (com.github.li-xiaojun:XPopup, served only from JitPack):
// the popup base beside it, shown as a Dialog in the centre of the screen.
package com.lxj.xpopup.core

import android.content.Context

/**
 * Adds nothing to its base, whereas XPopup's own puts the layout in a centred container.
 */
abstract class CenterPopupView(context: Context) : BasePopupView(context)
