/*
 * Defines the three stored accrual period choices, thismonth, lastmonth and thisseason, each with
 * a Chinese display text and resource key. getName localizes the display text through ResManager
 * in the tmc-cfm-common project.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预提期间参数（preperiod）
 */
public enum PrePeriodParamEnum {
    /** 本月 */
    THISMONTH("thismonth", "本月", "PrePeriodParamEnum_0"),
    /** 上月 */
    LASTMONTH("lastmonth", "上月", "PrePeriodParamEnum_1"),
    /** 本季 */
    THISSEASON("thisseason", "本季", "PrePeriodParamEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    PrePeriodParamEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 存储值 */
    public String getValue() {
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-cfm-common");
    }
}
