/*
 * A single callback that receives a list of file paths and answers with a Boolean.
 */
package promotion

/** Takes the files that an app of the media app list hands back to a tool screen. */
interface FileSelectListener {
    fun onFilesSelected(paths: ArrayList<String>): Boolean
}
