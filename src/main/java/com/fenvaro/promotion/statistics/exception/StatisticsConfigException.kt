package com.fenvaro.promotion.statistics.exception

/**
 * 报表系统配置异常
 * Emitted when reporting system configuration is wrong
 *
 * @param msg Error message
 */
class StatisticsConfigException constructor(
    msg: String = "请在Application中实现IStatisticsConfig接口并返回应用内部名称",
) : IllegalArgumentException(msg)
