// Stand-in for the native video editor's colour value (part of com.fenvaro.media.matrix).
package colors

data class RgbColor(val r: Int, val g: Int, val b: Int)
