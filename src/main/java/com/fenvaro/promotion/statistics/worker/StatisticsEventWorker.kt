/*
 * Uploads locally stored statistics events for the first stored user and deletes them once the
 * server confirms receipt. doWork reads users and grouped events from the DAO and then picks one
 * of two requests. When events sit under more than one key, it sends a JSON map of per-key counts
 * in one call. With a single key, it sends that key and its count. A head code of 200 deletes the
 * sent events and ends in success; a missing user or app_name asks WorkManager to retry, and
 * exceptions or any other reply end in failure.
 */
package com.fenvaro.promotion.statistics.worker

import android.content.Context
import android.text.TextUtils
import androidx.work.Worker
import androidx.work.WorkerParameters
import api.StatisticsApi
import com.fenvaro.promotion.statistics.db.StatisticsDatabase
import com.fenvaro.promotion.statistics.po.Event
import com.squareup.moshi.Moshi
import json.AdapterFactory
import version.VersionUtils

class StatisticsEventWorker(
    private val appContext: Context,
    private val workerParameters: WorkerParameters
) : Worker(appContext, workerParameters) {
    /**
     * Resolved once, on first access through statisticsDatabase, and reused for every later DAO
     * call in the same worker.
     */
    private val databaseLazy: Lazy<StatisticsDatabase> =
        lazy { StatisticsDatabase.getInstance(appContext) }

    override fun doWork(): Result {
        val userList = statisticsDatabase.statisticsDao().getAllUsers()
        // With no user there is no id to report under, so the work is retried later rather than
        // dropped.
        if (userList.isEmpty()) {
            return Result.retry()
        }
        val user = userList[0]
        // 获取所有数据
        val eventHashMap = statisticsDatabase.statisticsDao().getAllEvents()
        if (eventHashMap.isEmpty()) {
            return Result.success()
        }
        val productCode = workerParameters.inputData.getString("app_name")
        // The product code comes from the work request's input data under app_name; without it the
        // request is retried.
        if (productCode.isNullOrEmpty()) {
            return Result.retry()
        }
        val versionCode: String = VersionUtils.getVersionName(appContext)
        val headers: MutableMap<String, String> = hashMapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )
        // getAllEvents groups events by key; more than one key selects the batch request, and
        // exactly one selects the single-event request.
        if (eventHashMap.size > 1) {
            try {
                // Empty groups are dropped and each remaining group becomes its count, e.g.
                // {open=[e1,e2], click=[e3]} becomes {open=2, click=1}, which Moshi serializes
                // into the data parameter.
                val values = eventHashMap
                    .filterValues { it.isNotEmpty() }
                    .mapValues { it.value.size }
                    .toMap()
                val s = Moshi.Builder().add(AdapterFactory())
                    .build()
                    .adapter(Map::class.java)
                    .toJson(values)
                val params: MutableMap<String, String> = hashMapOf(
                    "uu" to user.id,
                    "ii" to productCode,
                    "app_ver" to versionCode,
                    "data" to s
                )
                val result = StatisticsApi.getService(appContext)
                    .statisticsEventList(headers, params).execute()
                if (result.isSuccessful()) {
                    val list = result.body()
                    if (list != null) {
                        if (list.head.code == 200) {
                            // Every group from the original map is deleted, including any group
                            // left out of the count map for being empty.
                            for (events in eventHashMap.values) {
                                statisticsDatabase.statisticsDao().deleteEvents(events)
                            }
                            return Result.success()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return Result.failure()
            }
        } else {
            try {
                var eventId: String = ""
                var events: List<Event> = mutableListOf()
                // Takes the only entry of the map; the loop stops after the first pair.
                for ((key, value) in eventHashMap) {
                    eventId = key
                    events = value
                    break
                }
                if (events.isEmpty()) return Result.success()
                // 如果event已经有userId
                val userId = if (TextUtils.isEmpty(events[0].userId)) user.id else events[0].userId
                val params: MutableMap<String, String> = hashMapOf(
                    "uu" to userId,
                    "evn" to eventId,
                    "ii" to productCode,
                    "app_ver" to versionCode,
                    "val" to events.size.toString()
                )
                val result = StatisticsApi.getService(appContext)
                    .statisticsEvent(headers, params).execute()
                if (result.isSuccessful()) {
                    val list = result.body()
                    if (list != null) {
                        if (list.head.code == 200) {
                            statisticsDatabase.statisticsDao().deleteEvents(events)
                            return Result.success()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return Result.failure()
            }
        }
        // Reached when the response is unsuccessful, has no body, or carries a head code other
        // than 200.
        return Result.failure()
    }

    private val statisticsDatabase: StatisticsDatabase
        get() = databaseLazy.value

}
