/*
 * Receives the tool app list that PromotionHelper.loadAppInfo hands back.
 */
package promotion

interface AppInfoListener {
    /** The list may be null when it could not be loaded; true when the list was taken. */
    fun onAppListLoaded(list: ArrayList<AppInfo>?): Boolean
}
