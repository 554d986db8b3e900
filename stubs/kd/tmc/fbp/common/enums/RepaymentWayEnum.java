/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 还款方式（字段 repaymentway）
 */
public enum RepaymentWayEnum {
    /** 不规则还本利随本清 */
    bqhblsbq("bqhblsbq", "不规则还本利随本清", "RepaymentWayEnum_0"),
    /** 到期还本利随本清 */
    dqhblsbq("dqhblsbq", "到期还本利随本清", "RepaymentWayEnum_1"),
    /** 等额本金 */
    debj("debj", "等额本金", "RepaymentWayEnum_2"),
    /** 等额本息 */
    debx("debx", "等额本息", "RepaymentWayEnum_3"),
    /** 等本等息 */
    dbdx("dbdx", "等本等息", "RepaymentWayEnum_4"),
    /** 不规则还本定期付息 */
    bqhbdqhx("bqhbdqhx", "不规则还本定期付息", "RepaymentWayEnum_5"),
    /** 到期还本定期付息 */
    dqhbdqhx("dqhbdqhx", "到期还本定期付息", "RepaymentWayEnum_6"),
    /** 自定义还款 */
    zdyhk("zdyhk", "自定义还款", "RepaymentWayEnum_7");

    private final String value;
    private final String name;
    private final String resKey;

    RepaymentWayEnum(String value, String name, String resKey) {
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
        return ResManager.loadKDString(name, resKey, "tmc-fbp-common");
    }

    /** 是否等额本息、等额本金或等本等息（按期还本付息） */
    public static boolean isHbfx(String repaymentWay) {
        return debx.value.equals(repaymentWay)
                || debj.value.equals(repaymentWay)
                || dbdx.value.equals(repaymentWay);
    }

    /** 是否自定义还款 */
    public static boolean isZdyhk(String repaymentWay) {
        return zdyhk.value.equals(repaymentWay);
    }
}
