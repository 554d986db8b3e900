/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/** 动态对象比较 */
public class DynamicObjectCompareHelper {
    /** 对象的属性值表：引用取其 id，分录取行的属性值表列表 */
    public static Map<String, Object> dynamicObj2Map(DynamicObject obj) {
        return DynamicObjectSerializeUtil.toMap(obj);
    }
}
