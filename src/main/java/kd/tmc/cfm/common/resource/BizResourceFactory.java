package kd.tmc.cfm.common.resource;

import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * 按单据数据来源取提示资源：内部金融取 IfmBizResource，其余（含空值、未知值）取 CfmBizResource
 */
public class BizResourceFactory {

    public BizResourceFactory() {
    }

    /**
     * @param dataSource 数据来源（DataSourceEnum 的值，可为空）
     * @return 提示资源，不为 null
     */
    public AbstractBizResource getBizResource(String dataSource) {
        if (DataSourceEnum.isIfm(dataSource)) {
            return new IfmBizResource();
        }
        return new CfmBizResource();
    }
}
