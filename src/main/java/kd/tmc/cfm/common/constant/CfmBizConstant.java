package kd.tmc.cfm.common.constant;

/**
 * 融资业务常量
 */
public final class CfmBizConstant {
    /** 操作变量：待冲销的预提单 id 列表（JSON 数组） */
    public static final String PREINTBILLIDS = "preintbillids";

    private CfmBizConstant() {
    }
}
