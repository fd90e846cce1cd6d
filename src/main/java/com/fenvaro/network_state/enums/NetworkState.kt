package com.fenvaro.network_state.enums

enum class NetworkState {
    WIFI,
    MOBILE,
    NONE
}
