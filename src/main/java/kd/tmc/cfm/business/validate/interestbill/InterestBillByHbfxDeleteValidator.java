/*
 * Blocks deletion of interest bills that have downstream pay or receipt bills with a status other
 * than G or F. validate collects the ids of all bills in the call and asks TmcBotpHelper for
 * target bill details. It then adds the same error to each bill that appears in the result.
 */
package kd.tmc.cfm.business.validate.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * @Description: 还本付息/收本收息利息单删除校验器<br>
 * 如果已生成付息单/结息单，不能删除单据
 */
public class InterestBillByHbfxDeleteValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		List<Long> interestBillIds = new ArrayList<>(10);
		// The entity name is read from the first bill only, so the array must be non-empty and all
		// bills are treated as one entity type.
		String entityName = dataEntities[0].getDataEntity().getDynamicObjectType().getName();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject interestBill = dataEntity.getDataEntity();
			interestBillIds.add(interestBill.getLong("id"));
		}
		Map<String, QFilter> filterMap = new HashMap<>(2);
		List<String> billStatus = Arrays.asList("G", "F");
		// Downstream pay and receipt bills in status G or F are filtered out and so never block
		// deletion.
		filterMap.put("cas_paybill", new QFilter("billstatus", "not in", billStatus));
		filterMap.put("cas_recbill", new QFilter("billstatus", "not in", billStatus));
		Map<Long, String> targetBillMsgMap = TmcBotpHelper.getTargetBillMsgMap(entityName, interestBillIds, null, null, filterMap);
		// The result is keyed by interest bill id; an empty map means no bill is blocked.
		if (targetBillMsgMap.size() == 0) {
			return;
		}
		for (ExtendedDataEntity dataEntity : dataEntities) {
			long interestBillId = dataEntity.getDataEntity().getLong("id");
			if (targetBillMsgMap.containsKey(interestBillId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("还本付息/收本收息生成的付息单/结息单存在下游单据，不允许删除。", "InterestBillByHbfxDeleteValidator_01", "tmc-cfm-business"));
			}
		}
	}
}
