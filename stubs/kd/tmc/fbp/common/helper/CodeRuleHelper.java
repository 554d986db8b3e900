/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 编码规则 */
public class CodeRuleHelper {
    /** 按编码规则生成单据编号，生成不了时用默认编号 */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        String number = CodeRuleServiceHelper.getNumber(entityName, dataEntity, orgId);
        return EmptyUtil.isEmpty(number) ? defaultNumber : number;
    }
}
