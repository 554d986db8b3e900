/*
 * Checks whether each initialized loan bill may have its initialization reversed, adding at most
 * one error per bill. The bill must be in the inited status. If a loan contract bill points back
 * to it through initid, the contract must have no non-init extension bills. Every loan bill
 * sourced from that contract must be an init bill, with no non-init repayment or interest bills
 * and no pre-interest bills. No other loan bill may list one of those loan bills in its unify
 * entry.
 */
package kd.tmc.cfm.business.validate.initbill;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.InitStatusEnum;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 贷款初始化单反结束初始化校验器
 * 
 */
public class InitBillDisEndInitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// 添加校验所需字段
		List<String> selector = super.getSelector();
		// validate reads both fields, so they are added to the inherited selector list.
		selector.add("initstatus");
		selector.add("datasource");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		outer:
		for (ExtendedDataEntity extDataEntity : dataEntities) {
			DynamicObject initBill = extDataEntity.getDataEntity();
			// The resource is chosen by the bill's datasource, so the same failed check can give a
			// different message for each data source.
			BizResourceFactory bizResourceFactory = new BizResourceFactory();		
			AbstractBizResource bizResource = bizResourceFactory.getBizResource(initBill.getString("datasource"));
			
			// 当前单据初始化状态必须为已初始化
			String initStatus = initBill.getString("initstatus");
			// Comparing from the enum constant means a null initstatus counts as not inited rather
			// than throwing.
			if (!InitStatusEnum.INITED.getValue().equals(initStatus)) {
				this.addErrorMessage(extDataEntity, bizResource.getInbDisendinitInitstatus());
				continue;
			}
			// 当前贷款初始化单是否存在未结束初始化的展期单、产生正式借款的单据
			Long initId = (Long) initBill.getPkValue();
			// A bill with no linked contract can have no extension or loan bills, so it passes
			// right away.
			DynamicObject contractBill = TmcDataServiceHelper.loadSingle("cfm_loancontractbill", "", new QFilter[] {new QFilter("initid", "=", initId)});
			if (EmptyUtil.isEmpty(contractBill)) {
				continue;
			}
			//存在非初始化的展期申请单则不能反结束初始化
			QFilter extendFilter = new QFilter("loancontractbill", "=", contractBill.getPkValue());
			// Extension bills flagged as init do not block the reversal; only those with isinit
			// false do.
			extendFilter.and("isinit", "=", Boolean.FALSE);
			DynamicObjectCollection extendBills = QueryServiceHelper.query("cfm_contractextendbill", "billno", new QFilter[] {extendFilter}, "");
			if (EmptyUtil.isNoEmpty(extendBills)) {
				this.addErrorMessage(extDataEntity, bizResource.getExtendDisendinitbill());
				continue;
			}
			//产生正式借款的单据
			DynamicObjectCollection loanBills = QueryServiceHelper.query("cfm_loanbill", String.join(",", "id", "isinit"), new QFilter[] {new QFilter("sourcebillid", "=", contractBill.getPkValue())});
			if (EmptyUtil.isEmpty(loanBills)) {
				continue;
			}
			// 借款单是否为初始化借款单
			for(DynamicObject loanBill : loanBills) {
				// The first non-init loan bill ends all checking for this entity through the
				// labelled continue, so later checks never add a second message.
				if(!loanBill.getBoolean("isinit")) {
					this.addErrorMessage(extDataEntity, bizResource.getInbDisendinit1bill());
					continue outer;
				}
			}
			// 当前借款单是否存在非初始化还款单
			for (DynamicObject loanBill : loanBills) {
				// Repayment bills are matched through their loans entry, so one repayment bill
				// covering several loans is found from any of them.
				Boolean existsRepaymentBill = TmcDataServiceHelper.exists("cfm_repaymentbill", new QFilter[] {new QFilter("loans.e_loanbill", "=", loanBill.get("id")),
						new QFilter("isinit", "=", "0")
				});
				if(Boolean.TRUE.equals(existsRepaymentBill)) {
					this.addErrorMessage(extDataEntity, bizResource.getInbDisendinitRbill());
					continue outer;
				}
			}
			// 当前借款单是否存在非初始化利息单
			for (DynamicObject loanBill : loanBills) {
				Boolean existsInterestBill = TmcDataServiceHelper.exists("cfm_interestbill", new QFilter[] {new QFilter("sourcebillid", "=", loanBill.get("id")),
						new QFilter("isinit", "=", "0")
				});
				if(Boolean.TRUE.equals(existsInterestBill)) {
					this.addErrorMessage(extDataEntity, bizResource.getInbDisendinitIbILL());
					continue outer;
				}
			}
			// 当前借款单是否存在预提利息单
			for (DynamicObject loanBill : loanBills) {
				// Any pre-interest bill blocks, whatever its isinit flag, unlike the repayment and
				// interest checks.
				Boolean existsPreInterestBill = TmcDataServiceHelper.exists("cfm_preinterestbill", new QFilter[] {new QFilter("sourcebillid", "=", loanBill.get("id"))});
				if(Boolean.TRUE.equals(existsPreInterestBill)) {
					this.addErrorMessage(extDataEntity, bizResource.getInbDisendinitPbill());
					continue outer;
				}
			}
			// 借款单是否被其他借款单统一关联
			List<Long> loanBillIds = loanBills.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
			// A single in-filter over all the loan ids finds every loan bill whose unify entry
			// refers to any of them.
			QFilter qFilter = new QFilter("unifyloanfrom_entry.e_loanbillid", "in", loanBillIds);
			DynamicObjectCollection unifyCols = QueryServiceHelper.query("cfm_loanbill", "billno", new QFilter[] {qFilter});
			if (EmptyUtil.isNoEmpty(unifyCols)) {
				// Every matching bill number goes into one message, e.g. two hits give
				// "LB01,LB02".
				String billNos = unifyCols.stream().map(r -> r.getString("billno")).collect(Collectors.joining(","));
				this.addErrorMessage(extDataEntity, bizResource.getExistsUnifyRelation(billNos));
			}
		}

	}

}
