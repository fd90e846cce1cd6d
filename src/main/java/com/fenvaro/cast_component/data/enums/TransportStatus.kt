/*
 * Maps transport status names to constants; fromName needs an exact, case-sensitive match and
 * returns NONE for null or unknown names.
 */
package com.fenvaro.cast_component.data.enums

enum class TransportStatus {
    OK, // 中间或最终结果
    ERROR_OCCURRED, // 传输由于某些错误而停止
    CUSTOM, // 自定义的操作
    NONE;

    companion object {
        fun fromName(name: String?): TransportStatus {
            values().forEach { status ->
                if (status.name == name) return status
            }
            return NONE
        }
    }
}
