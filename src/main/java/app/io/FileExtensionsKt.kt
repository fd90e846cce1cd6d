/*
 * Returns the file name's text after its last dot, or an empty string when the name has no dot.
 */
package app.io

import java.io.File

fun File.getExtension(): String {
    return name.substringAfterLast('.', "")
}
