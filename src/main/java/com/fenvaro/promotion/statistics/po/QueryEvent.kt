/*
 * Moshi-mapped row of a statistics query result, read from the JSON keys app_id, ev_total and val.
 * Equality, hashing and toString use all three fields, which matches what a data class would
 * generate.
 */
package com.fenvaro.promotion.statistics.po

import com.squareup.moshi.Json

data class QueryEvent(
    @Json(name = "app_id")
    val appId: String,
    @Json(name = "ev_total")
    val eventName: String,
    @Json(name = "val")
    val value: Int,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueryEvent) return false

        if (appId != other.appId) return false
        if (eventName != other.eventName) return false
        if (value != other.value) return false

        return true
    }

    /**
     * The result equals appId.hashCode()*961 + eventName.hashCode()*31 + value, computed in Int
     * arithmetic that can wrap.
     */
    override fun hashCode(): Int {
        var result = appId.hashCode()
        result = 31 * result + eventName.hashCode()
        result = 31 * result + value
        return result
    }

    override fun toString(): String {
        return "QueryEvent(appId=${appId}, eventName=${eventName}, value=${value})"
    }
}
