/*
 * Lists the six sources a bill can come from and maps a stored value to its display name. It has
 * one check each for cfm, ifm, invest, fl and bond. One more check accepts either invest or cim,
 * and cim has no check of its own.
 */
package kd.tmc.cfm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据数据来源（字段 datasource）
 */
public enum DataSourceEnum {
    /** 融资管理 */
    CFM("cfm", "融资管理", "DataSourceEnum_0"),
    /** 内部金融 */
    IFM("ifm", "内部金融", "DataSourceEnum_1"),
    /** 投资管理 */
    INVEST("invest", "投资管理", "DataSourceEnum_2"),
    /** 债券融资 */
    BOND("bond", "债券融资", "DataSourceEnum_3"),
    /** 融资租赁 */
    FL("fl", "融资租赁", "DataSourceEnum_4"),
    /** 投资理财 */
    CIM("cim", "投资理财", "DataSourceEnum_5");

    private final String value;
    private final String name;
    private final String resKey;

    DataSourceEnum(String value, String name, String resKey) {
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

    /** 是否融资管理 */
    public static boolean isCfm(String dataSource) {
        // Calls equals on the constant's value, so a null source gives false. The other checks
        // below follow the same rule.
        return CFM.value.equals(dataSource);
    }

    /** 是否内部金融（结算中心） */
    public static boolean isIfm(String dataSource) {
        return IFM.value.equals(dataSource);
    }

    /** 是否投资管理 */
    public static boolean isInvest(String dataSource) {
        return INVEST.value.equals(dataSource);
    }

    /** 是否投资（投资管理或投资理财） */
    public static boolean isInvestOrCim(String dataSource) {
        // True for invest or cim. A bill from cim fails isInvest but passes this check.
        return INVEST.value.equals(dataSource) || CIM.value.equals(dataSource);
    }

    /** 是否融资租赁 */
    public static boolean isFl(String dataSource) {
        return FL.value.equals(dataSource);
    }

    /** 是否债券融资 */
    public static boolean isBond(String dataSource) {
        return BOND.value.equals(dataSource);
    }

    /** 按存储值取显示名称，未知值原样返回 */
    public static String getName(String value) {
        // Scans all constants, and the first value that matches returns its localized name. If
        // nothing matches, including null, the input is returned unchanged: xyz gives xyz, and
        // null gives null.
        for (DataSourceEnum e : values()) {
            if (e.value.equals(value)) {
                return e.getName();
            }
        }
        return value;
    }
}
