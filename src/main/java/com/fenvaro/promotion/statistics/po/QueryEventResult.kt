/*
 * Top-level response of a statistics query, read through a Moshi adapter generated from the
 * JsonClass annotation: the head object plus the data array of QueryEvent rows.
 */
package com.fenvaro.promotion.statistics.po

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QueryEventResult(
    @Json(name = "head") val head: Head,
    @Json(name = "data") val events: List<QueryEvent>,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QueryEventResult) return false

        if (head != other.head) return false
        // List equality is order-sensitive and compares rows with QueryEvent.equals, so the same
        // rows in a different order make two results unequal.
        if (events != other.events) return false

        return true
    }

    override fun hashCode(): Int {
        var result = head.hashCode()
        result = 31 * result + events.hashCode()
        return result
    }

    override fun toString(): String {
        return "QueryEventResult(head=${head}, events=${events})"
    }
}
