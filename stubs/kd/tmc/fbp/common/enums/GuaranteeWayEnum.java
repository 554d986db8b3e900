/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 担保方式。value 为担保合同字段 guaranteeway 的取值，numberValue 为借款侧多选字段 guarantee 的编码
 * （与 kd.tmc.cfm.common.enums.GuaranteeEnum 一致）。
 */
public enum GuaranteeWayEnum {
    /** 无担保 */
    NONE("none", "1", "无担保", "GuaranteeWayEnum_0"),
    /** 保证 */
    ENSURE("ensure", "2", "保证", "GuaranteeWayEnum_1"),
    /** 抵押 */
    MORTGAGE("mortgage", "3", "抵押", "GuaranteeWayEnum_2"),
    /** 质押 */
    PLEDGE("pledge", "4", "质押", "GuaranteeWayEnum_3");

    private final String value;
    private final String numberValue;
    private final String name;
    private final String resKey;

    GuaranteeWayEnum(String value, String numberValue, String name, String resKey) {
        this.value = value;
        this.numberValue = numberValue;
        this.name = name;
        this.resKey = resKey;
    }

    /** 担保合同上的取值 */
    public String getValue() {
        return value;
    }

    /** 借款侧的数字编码 */
    public String getNumberValue() {
        return numberValue;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fbp-common");
    }

    /** 担保合同取值转数字编码；已是编码或未知时原样返回 */
    public static String exchangeValueToNumberValue(String value) {
        for (GuaranteeWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way.numberValue;
            }
        }
        return value;
    }
}
