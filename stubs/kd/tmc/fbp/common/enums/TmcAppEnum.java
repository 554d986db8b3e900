/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金云应用。value 为应用编码（与操作变量 appid 比较）；
 * 读取应用参数用的应用标识，此替身即以应用编码充当。
 */
public enum TmcAppEnum {
    /** 担保合同 */
    GM("gm", "担保合同", "TmcAppEnum_0"),
    /** 投资理财 */
    CIM("cim", "投资理财", "TmcAppEnum_1");

    private final String value;
    private final String name;
    private final String resKey;

    TmcAppEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** 应用编码 */
    public String getValue() {
        return value;
    }

    /** 应用标识（应用参数按它存取）：即应用编码 */
    public String getId() {
        return value;
    }

    /** 显示名称 */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-fbp-common");
    }
}
