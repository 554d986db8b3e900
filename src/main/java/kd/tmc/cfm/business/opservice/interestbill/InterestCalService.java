/*
 * Computes interest for each interest bill from its start date to its business date, with the end
 * date adjusted against the loan it belongs to. All referenced loans are loaded in one batch
 * beforehand. A non-empty result always sets the predicted amount and adds detail rows to the
 * entries. It sets the actual and converted amounts only when the actual amount is empty, and
 * fills the yearly rate fields when the bill has them.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 	计息、估息
 */
public class InterestCalService extends AbstractTmcBizOppService {

	/**
	 * Entry-level fields are listed here because InterestCalcHelper.addDetail writes detail rows
	 * into "entrys".
	 */
	@Override
	public List<String> getSelector() {
		List<String> selectors = super.getSelector();
		selectors.add("sourcebillid");
		selectors.add("predictinstamt");
		selectors.add("actualinstamt");
		selectors.add("endinstdate");
		selectors.add("entrys");
		selectors.add("billstatus");

		selectors.add("entrys.seq");
		selectors.add("inststartdate");
		selectors.add("instenddate");
		selectors.add("instdays");
		selectors.add("instprincipalamt");
		selectors.add("rate");
		selectors.add("ratetrandays");
		selectors.add("benchmarkrate");
		selectors.add("benchmarkint");
		selectors.add("instamt");
		selectors.add("floatrate");
		selectors.add("floatint");
		selectors.add("totalint");
		selectors.add("lasttotalint");
		selectors.add("curtotalint");
		selectors.add("confirmratedate");
		selectors.add("lookdays");
		selectors.add("instctg");
		selectors.add("datasource");
		selectors.add("calcoverint");
		selectors.add("isinit");
		selectors.add("convertrate");
		selectors.add("convertintamt");
		
		return selectors;
	}
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 计息
		Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
		// One batch load keyed by loan id replaces a query per interest bill. Bills that share a
		// loan reuse the same loan object.
		Map<Long, DynamicObject> loanBillMap = TmcDataServiceHelper.loadDataAndMapById("cfm_loanbill",
                loanBillIds);
		for (DynamicObject interestEntity: dataEntities) {
			Long sourcebillid = interestEntity.getLong("sourcebillid");
			Date beginDate = interestEntity.getDate("startinstdate");
			Date endDate = interestEntity.getDate("bizdate");
			DynamicObject loanBill = loanBillMap.get(sourcebillid);
			// The helper may move the requested end date based on the loan before the request is
			// built.
			endDate = InterestCalcHelper.getEndIntDate(loanBill, endDate);
			InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, endDate, false)
					.setCalcOverInt(interestEntity.getBoolean("calcoverint"));
			IntBillExtInfo intBill = InterestCalcHelper.callInt(request);
			// With no result or no detail lines, the bill is left completely unchanged.
			if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())) {
		        interestEntity.set("predictinstamt", intBill.getAmount());
				// 利息账单转抵金额=利息账单金额*折算汇率
		        if(EmptyUtil.isEmpty(interestEntity.getBigDecimal("actualinstamt"))) {
					// Runs only when the actual amount is empty, so a value already present,
					// together with its converted amount, is kept.
					interestEntity.set("actualinstamt", intBill.getAmount());
					BigDecimal convertRate = interestEntity.getBigDecimal("convertrate");
					// A rate of zero or below counts as 1. Amount 200 with rate 0 gives 200
					// converted, while rate 0.5 gives 100.
					convertRate = convertRate.compareTo(BigDecimal.ZERO) > 0 ? convertRate : BigDecimal.ONE;
					interestEntity.set("convertintamt", intBill.getAmount().multiply(convertRate));
				}

				DynamicObjectCollection entrys = interestEntity.getDynamicObjectCollection("entrys");
				InterestCalcHelper.addDetail(entrys, intBill.getExtDetails(), loanBill);
				// The yearly rates are derived from the stored actual and predicted amounts, and
				// only on bill types that define these properties.
				if(interestEntity.containsProperty("intyearrate")){
					interestEntity.set("intyearrate",intBill.calcIntYearRate(interestEntity.getBigDecimal("actualinstamt")));
				}
				if(interestEntity.containsProperty("preintyearrate")){
					interestEntity.set("preintyearrate",intBill.calcIntYearRate(interestEntity.getBigDecimal("predictinstamt")));
				}
			}
		}
	}
}
