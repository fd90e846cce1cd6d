/*
 * Identifies a statistics user by id and uploadTime, which defaults to Long.MIN_VALUE. appName and
 * appVer, declared in the body, are left out of equality, hashing and toString, and copy resets
 * them to empty strings.
 */
package com.fenvaro.promotion.statistics.po

data class User(
    val id: String,
    var uploadTime: Long = Long.MIN_VALUE,
) {

    var appName: String = ""

    var appVer: String = ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is User) return false

        if (id != other.id) return false
        return uploadTime == other.uploadTime
    }

    /**
     * uploadTime is mutable and part of the hash, so changing it on a User held in a hash set or
     * used as a map key leaves that User filed under its old hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + uploadTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "User(id=${id}, uploadTime=${uploadTime})"
    }
}
