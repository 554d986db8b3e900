/*
 * Resolves the financing model for a contract. It uses the contract's own model, then the stored
 * model marked as default, and finally an unsaved in-memory model with interest calculation
 * switched on, so callers always get an object.
 */
package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 融资模型（产品工厂 cfm_productfactory）：合同未录时取默认模型
 */
public class DefaultProductFactoryHelper {

    private static final String PRODUCT_FACTORY = "cfm_productfactory";

    private DefaultProductFactoryHelper() {
    }

    /**
     * 合同的融资模型；未录时取 isdefault 为是的模型；都没有时为计息的缺省模型。不返回 null。
     */
    public static DynamicObject getProductFactoryOrDefault(DynamicObject contract) {
        DynamicObject productFactory = contract.getDynamicObject("productfactory");
        // A reference with id 0 counts as no model, in the same way as null.
        if (productFactory != null && productFactory.getLong("id") != 0L) {
            return productFactory;
        }
        // The default model is loaded with only id, number, iscallint and isloancommit, so other
        // fields read from it are not loaded.
        DynamicObject defaultFactory = TmcDataServiceHelper.loadSingle(PRODUCT_FACTORY, "id,number,iscallint,isloancommit",
                new QFilter("isdefault", "=", Boolean.TRUE).toArray());
        if (defaultFactory != null) {
            return defaultFactory;
        }
        // The built-in model is created but not saved, and it has no id; only iscallint is set, so
        // isloancommit keeps its default.
        DynamicObject builtIn = TmcDataServiceHelper.newDynamicObject(PRODUCT_FACTORY);
        builtIn.set("iscallint", Boolean.TRUE);
        return builtIn;
    }
}
