package kd.tmc.cfm.common.resource;

/**
 * 融资管理（默认）数据来源的提示资源：沿用 AbstractBizResource 的文字
 */
public class CfmBizResource extends AbstractBizResource {
}
