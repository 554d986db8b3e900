/*
 * Checks initialization bills before initialization is ended. Each bill must be in the
 * initializing status. Its trade-finance rows must not point to related bills that another bill of
 * the same entity type already references. Its repayment way must be set and must not be one of
 * three listed enum values. getSelector loads the fields these checks read, and validate adds
 * errors instead of throwing, so one bill can collect several messages.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description：初始化单结束初始化校验器
 * 
 */
public class InitBillEndInitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// 添加校验所需字段
		List<String> selector = super.getSelector();
		selector.add("initstatus");
		selector.add("datasource");
		selector.add("repaymentway");
		selector.add("tradefin_entry");
		// The nested path loads the related-bill id on each trade-finance row, which
		// validateTradeFinInfo reads.
		selector.add("tradefin_entry" + "." + "e_tf_relatebillid");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject initBill = extDataEntity.getDataEntity();
			BizResourceFactory bizResourceFactory = new BizResourceFactory();
			// The resource picked by the bill's datasource supplies the status error text.
			AbstractBizResource bizResource = bizResourceFactory.getBizResource(initBill.getString("datasource"));

			// 当前单据初始化状态必须为初始化中
			String initStatus = initBill.getString("initstatus");
			// Any other status, including null, adds an error, and the loop goes on so the later
			// checks still run.
			if (!InitStatusEnum.INITING.getValue().equals(initStatus)) {
				this.addErrorMessage(extDataEntity, bizResource.getInbEndinitInitstatus());
			}
			// 校验贸融信息
			this.validateTradeFinInfo(extDataEntity, initBill);
			String repaymentWay = initBill.getString("repaymentway");
			List<String> repaymentWayList = Arrays.asList(RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.dbdx.getValue());
			// A null or empty way fails, as does debx, debj or dbdx; any other value passes.
			if(EmptyUtil.isEmpty(repaymentWay) || repaymentWayList.contains(repaymentWay)) {
				this.addErrorMessage(extDataEntity, ResManager.loadKDString("还款/本金收回方式不能为空，且不能为等额本息、等额本金、等本等息。", "InitBillEndInitValidator_2", "tmc-cfm-business", new Object[0]));
			}
		}

	}

	// 校验贸融信息：贸易融资关联的信用证交单或到单是否被其他初始化单管理
	private void validateTradeFinInfo(ExtendedDataEntity extDataEntity, DynamicObject initBill) {
		DynamicObjectCollection tradeEntry = initBill.getDynamicObjectCollection("tradefin_entry");
		if (EmptyUtil.isEmpty(tradeEntry)) {
			return;
		}
		// Ids that EmptyUtil counts as empty are dropped, and the set merges rows that share one
		// id.
		Set<Long> relateSet = tradeEntry.stream().map(r -> r.getLong("e_tf_relatebillid")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(relateSet)) {
			// Excluding the bill's own primary key stops a saved bill from matching its own rows.
			QFilter qFilter = new QFilter("id", "!=", initBill.getPkValue());
			qFilter.and("tradefin_entry" + "." + "e_tf_relatebillid", "in", relateSet);
			DynamicObjectCollection existCols = QueryServiceHelper.query(initBill.getDataEntityType().getName(), "billno", new QFilter[] {qFilter}, "");
			if (EmptyUtil.isNoEmpty(existCols)) {
				// Bill numbers are joined with commas into one message, so bills A and B give
				// "A,B".
				List<String> existBills = existCols.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
				this.addErrorMessage(extDataEntity, ResManager.loadKDString("贸融关联的信用证交单或到单已经被其他初始化单【%s】管理。", "InitBillEndInitValidator_1", "tmc-cfm-business", new Object[] {
						String.join(",", existBills)
				}));
			}
		}
	}

}
