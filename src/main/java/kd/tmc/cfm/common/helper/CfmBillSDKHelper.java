/*
 * A single static method walks the contract's own entity properties. It skips fields the contract
 * already holds and names the init bill lacks. Entry collections are excluded, so only single
 * values such as base data references are copied across.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 二开（SDK）字段助手
 */
public class CfmBillSDKHelper {

    /**
     * 初始化单生成合同时带出二开字段：合同实体上声明、初始化单上有值且合同尚未赋值的同名单据头字段，
     * 从初始化单复制到合同
     *
     * @param initBill     初始化单
     * @param contractBill 生成的合同
     */
    public static void dealInitBillSecondDevFields(DynamicObject initBill, DynamicObject contractBill) {
        for (IDataEntityProperty property : contractBill.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (contractBill.get(name) != null || !initBill.containsProperty(name)) {
                continue;
            }
            Object value = initBill.get(name);
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                contractBill.set(name, value);
            }
        }
    }
}
