/*
 * Keeps a grouped view of the device's external audio, video and image MediaStore entries, each
 * list sorted in descending order, and runs rename and delete operations on them. Three content
 * observers and the explicit reload calls all lead to buildArts. buildArts cancels any running
 * build, runs each configured query on the IO dispatcher, and publishes the groups, a flat
 * title-tagged list and the current group on the main thread. Rename and delete run on IO and
 * reload on success. When Android Q or later throws a RecoverableSecurityException, they record
 * the pending operation and post an IntentSender for the UI to launch for user consent. onCleared
 * unregisters the observers and cancels an unfinished build.
 */
package com.fenvaro.videotoolui.ui.viewmodels

import android.app.Application
import android.app.Dialog
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.IntentSender
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.fenvaro.videotoolbase.data.MediaHelper
import com.fenvaro.videotoolbase.data.MediaItem
import com.fenvaro.videotoolui.R
import log.LogUtil
import util.SdkChecks
import permission.PermissionRequest
import session.AppSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaStoreViewModel(application: Application) :
    AndroidViewModel(application) {

    private val contentResolver: ContentResolver

    /**
     * Looper.myLooper() is null on a thread without a looper, so the view model must be created on
     * a looper thread such as the main thread or the !! throws; observer callbacks arrive on this
     * handler's thread.
     */
    private val handler = Handler(Looper.myLooper()!!)
    /**
     * Each observer triggers a full rebuild, so one change under any of the three URIs re-runs
     * every configured query.
     */
    private val audioObserver = MediaChangeObserver(handler = handler)
    private val videoObserver = MediaChangeObserver(handler = handler)
    private val imageObserver = MediaChangeObserver(handler = handler)

    private val mutableItems = MutableLiveData<List<ItemGroup>>()
    /**
     * When set, the first group is the all-items group, followed by one group for each query that
     * returned at least one item.
     */
    val items = mutableItems as LiveData<List<ItemGroup>>

    /**
     * Every queried item paired with the title resource of its query, sorted descending by item
     * across all queries.
     */
    private val mutableGroups = MutableLiveData<List<Pair<Int, MediaItem>>>()
    private val groups = mutableGroups as LiveData<List<Pair<Int, MediaItem>>>

    // بيانات إضافية تحتاجها الواجهة:
    val currentGroup = MutableLiveData<ItemGroup>()
    val loading = MutableLiveData(false)
    /**
     * Items collected for a batch delete; removeDeleteQueue drops them from every group and
     * empties the list.
     */
    val deleteQueue = MutableLiveData<MutableList<MediaItem>>(mutableListOf())

    var selectedItem: MediaItem? = null
        private set
    var requestCode: Int? = null
        private set
    var pendingName: String? = null
        private set
    /**
     * Set just before a consent IntentSender is posted so the caller knows which operation to
     * resume; clearSelection leaves it unchanged.
     */
    var operationType: Int = -1 // 0=deleteOne,1=deleteList,3=rename
        private set

    /**
     * Posted from IO threads with postValue; the UI launches it to ask the user for consent.
     */
    private val mutableIntentSender = MutableLiveData<IntentSender>()
    val intentSender2 = mutableIntentSender as LiveData<IntentSender>

    /**
     * groupId holds a string resource id that serves both as the group title and as the key for
     * keeping the same group selected across rebuilds.
     */
    class ItemGroup(
        val items: MutableList<MediaItem>,
        val groupId: Int
    )

    init {
        contentResolver = application.contentResolver
        // notifyForDescendants is true, so changes to single item URIs under each collection also
        // fire the observer.
        contentResolver.registerContentObserver(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            true,
            audioObserver
        )
        contentResolver.registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            true,
            videoObserver
        )
        contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            imageObserver
        )
    }

    var dialog: Dialog? = null
    lateinit var permissionsFlow: PermissionRequest

    fun reloadMedia() {
        LogUtil.debug(TAG, "manuallyRequestMediaFromMediaStore")
        buildArts(contentResolver)
    }

    fun reloadMediaIfEmpty() {
        // Rebuilds when there is no group list, when it is empty, or when no group is chosen, so
        // returning to a screen with data already loaded skips the queries.
        if (mutableItems.value.isNullOrEmpty() || currentGroup.value == null) {
            buildArts(contentResolver)
        }
    }

    /**
     * Removes the item from every group's list in place, so it leaves both the all-items group and
     * its own query group; no new LiveData value is set.
     */
    private fun removeItem(m: MediaItem) {
        val list = mutableItems.value
        list?.forEach { g ->
            LogUtil.debug(TAG, " removeItem $m")
            g.items.remove(m)
        }
    }

    fun removeSelectedItem() {
        selectedItem?.let { removeItem(it) }
    }

    // إعادة تسمية تعتمد على MediaHelper.renameFile(...)
    suspend fun renameItemFile(
        item: MediaItem,
        requestCode: Int,
        newName: String,
        onDone: (MediaItem) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Work is launched in viewModelScope instead of running in the caller's coroutine, so this
        // returns at once and results arrive through the callbacks or the IntentSender.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resolver = getApplication<Application>().contentResolver
                // The new name keeps the item's current extension: newName "clip" with extension
                // "mp4" becomes "clip.mp4".
                MediaHelper.renameFile(
                    resolver,
                    item.uri,
                    item.path,
                    item.volumeName,
                    item.mediaId,
                    newName + "." + item.extension
                )

                withContext(Dispatchers.Main) {
                    item.name = newName
                    onDone(item)
                    reloadMedia()
                }
            } catch (e: SecurityException) {
                // Only a RecoverableSecurityException on Q or later becomes a consent prompt; the
                // stored item, request code and name let the caller repeat the rename after
                // consent. Any other security exception goes to onError on the main thread.
                if (SdkChecks.isAtLeastQ() && e is RecoverableSecurityException) {
                    LogUtil.error(TAG, " securityException ", e)
                    selectedItem = item
                    this@MediaStoreViewModel.requestCode = requestCode
                    pendingName = newName
                    operationType = 3
                    mutableIntentSender.postValue(e.userAction.actionIntent.intentSender)
                } else {
                    withContext(Dispatchers.Main) { onError(e) }
                }
            }
        }
    }

    override fun onCleared() {
        LogUtil.debug(TAG, " onCleared ")
        contentResolver.unregisterContentObserver(audioObserver)
        contentResolver.unregisterContentObserver(videoObserver)
        contentResolver.unregisterContentObserver(imageObserver)
        buildJob?.let { job -> if (job.isActive) job.cancel() }
        buildJob = null
        super.onCleared()
    }

    private var buildJob: Job? = null

    private fun buildArts(contentResolver: ContentResolver) {
        LogUtil.debug(TAG, "buildArts request")
        // With no session, no config or an empty query list, nothing is built and the current
        // values stay as they are.
        val queryList = AppSession.current()?.config?.queries ?: emptyList()
        if (queryList.isNotEmpty()) {
            // Only the latest request should publish, so a still-running build is cancelled before
            // a new one starts.
            buildJob?.let { job ->
                if (job.isActive) {
                    LogUtil.debug(TAG, "queueJob cancel ")
                    job.cancel()
                }
            }
            buildJob = viewModelScope.launch(Dispatchers.IO) {
                val galleryAll = ItemGroup(mutableListOf(), R.string.title_work_all)
                val newGroups = mutableListOf<ItemGroup>()
                val newItems = mutableListOf<Pair<Int, MediaItem>>()
                newGroups.add(galleryAll)
                for (queryObject in queryList) {
                    // Cancellation is checked between queries, so a cancelled build stops before
                    // its next query and publishes nothing.
                    if (!isActive) return@launch
                    MediaHelper.queryMedia(contentResolver, queryObject.contentUri, queryObject.selection)?.apply {
                        val sorted = toMutableList()
                        sorted.sortDescending()
                        sorted.forEach { item ->
                            newItems.add(queryObject.titleRes to item)
                        }
                        // galleryAll gets each query's results unsorted and is sorted once after
                        // the loop; per-query groups use their own sorted copy. A query returning
                        // null or an empty list gets no group of its own.
                        galleryAll.items.addAll(this)
                        if (isNotEmpty()) {
                            newGroups.add(ItemGroup(sorted, queryObject.titleRes))
                        }
                    }
                }
                galleryAll.items.sortDescending()
                newItems.sortByDescending { it.second }
                withContext(Dispatchers.Main) {
                    LogUtil.debug(TAG, "buildArts success ${galleryAll.items.size}")
                    buildJob = null
                    // اختر المجموعة الحالية الصحيحة إن وُجدت
                    val curGroup = currentGroup.value
                    // Keeps the same group selected if one with that id still exists. If the
                    // selected query group now has no items, it is not built, so the selection
                    // falls back to the all-items group.
                    val nextSel =
                        if (curGroup == null) galleryAll
                        else newGroups.find { it.groupId == curGroup.groupId } ?: galleryAll
                    // currentGroup is set before the lists, so observers of items already see the
                    // new selection.
                    currentGroup.value = nextSel
                    mutableItems.value = newGroups
                    mutableGroups.value = newItems
                }
            }
        }
    }

    fun clearSelection() {
        pendingName = null
        selectedItem = null
        requestCode = null
    }


    private inner class MediaChangeObserver(handler: Handler) : ContentObserver(handler) {
        /**
         * Every change, including selfChange, rebuilds everything; the uri is not used.
         */
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            LogUtil.debug(TAG, " selfChange $selfChange")
            buildArts(contentResolver)
        }
    }

    // حذف ملف واحد
    suspend fun deleteItemFile(
        item: MediaItem,
        requestCode: Int,
        onDone: (MediaItem) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resolver = getApplication<Application>().contentResolver
                MediaHelper.deleteFile(
                    resolver,
                    item.uri,
                    item.contentId
                )

                withContext(Dispatchers.Main) {
                    // The item is taken out of the current lists before the rebuild, so the UI can
                    // drop it before new results arrive.
                    removeItem(item)
                    onDone(item)
                    reloadMedia()
                }
            } catch (e: SecurityException) {
                if (SdkChecks.isAtLeastQ() && e is RecoverableSecurityException) {
                    LogUtil.error(TAG, " securityException ", e)
                    selectedItem = item
                    this@MediaStoreViewModel.requestCode = requestCode
                    operationType = 0
                    // On Android R or later, a MediaStore delete request for this URI is used, so
                    // the user's consent covers the deletion itself; on Q, the exception's own
                    // action is launched instead.
                    val intentSender = if (SdkChecks.isAtLeastR()) {
                        val pi = MediaStore.createDeleteRequest(
                            getApplication<Application>().contentResolver,
                            listOf(item.uri)
                        )
                        pi.intentSender
                    } else {
                        e.userAction.actionIntent.intentSender
                    }
                    mutableIntentSender.postValue(intentSender)
                } else {
                    withContext(Dispatchers.Main) { onError(e) }
                }
            }
        }
    }

    // حذف قائمة
    suspend fun deleteListFile(
        items: List<MediaItem>,
        onDone: () -> Unit,
        onFinish: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val resolver = getApplication<Application>().contentResolver
                val uris = items.map { it.uri }
                // uris and ids are built from the same list in the same order, so each index
                // refers to one item.
                val ids = items.map { it.contentId }

                MediaHelper.deleteFiles(
                    resolver,
                    uris,
                    ids
                )

                withContext(Dispatchers.Main) {
                    // The queued items in deleteQueue, not the items argument, are removed from
                    // the groups, and the queue is emptied.
                    removeDeleteQueue()
                    onDone()
                    reloadMedia()
                }
            } catch (e: SecurityException) {
                if (SdkChecks.isAtLeastQ() && e is RecoverableSecurityException) {
                    LogUtil.error(TAG, " securityException ", e)
                    // Only operationType is recorded for a batch; selectedItem and requestCode
                    // keep their previous values.
                    operationType = 1
                    val intentSender = if (SdkChecks.isAtLeastR()) {
                        val pi = MediaStore.createDeleteRequest(
                            getApplication<Application>().contentResolver,
                            items.map { it.uri }
                        )
                        pi.intentSender
                    } else {
                        e.userAction.actionIntent.intentSender
                    }
                    mutableIntentSender.postValue(intentSender)
                } else {
                    withContext(Dispatchers.Main) { onError(e) }
                }
            } finally {
                // Runs after success, a consent request or any error, on the main thread.
                withContext(NonCancellable + Dispatchers.Main) { onFinish() }
            }
        }
    }

    /**
     * Each queued item is removed from every group, then the same list object is cleared in place
     * without setting a new value on deleteQueue.
     */
    fun removeDeleteQueue() {
        deleteQueue.value?.let { list ->
            list.forEach { removeItem(it) }
            list.clear()
        }
    }

    companion object {
        private const val TAG = "MediaStoreViewModel"
    }
}
