package com.fenvaro.promotion.statistics.po

import com.squareup.moshi.Json

/** The head of every statistics server reply; code 200 means the events were taken. */
data class Head(
    @Json(name = "code") val code: Int,
    @Json(name = "msg") val msg: String = "",
)
