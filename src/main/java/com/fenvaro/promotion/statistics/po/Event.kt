/*
 * Holds an analytics event whose identity is its eventId alone: equality and hashing ignore
 * eventName and userId, so userId can be reassigned freely.
 */
package com.fenvaro.promotion.statistics.po

/**
 * Events built without an id all share eventId 0 and so compare equal.
 */
data class Event(val eventId: Long = 0L, val eventName: String, var userId: String = "") {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Event) return false

        return eventId == other.eventId
    }

    override fun hashCode(): Int {
        return eventId.hashCode()
    }

    override fun toString(): String {
        return "Event(eventId=${eventId}, eventName=${eventName}, userId=${userId})"
    }
}
