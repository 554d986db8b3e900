/*
 * Recalculates interest for each interest entity from the loan bill it was raised from. Each run
 * builds a request from the entity's start date to its business date, adds the loan bill's full
 * repayment plan up to that end date, and calls InterestCalcHelper.callInt. Only a result that
 * carries details is written back: the predicted amount, the actual amount when empty, the detail
 * entries and, where the entity has them, the annual rate fields. getSelector adds the fields that
 * process reads and writes to the parent's selection.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.bean.InterestCalcRequest;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.cfm.common.service.calcint.LoanBillRepaymentPlanHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InterestReCalService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Starts from the parent's selection list and appends this service's header and entry
        // fields to it.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("predictinstamt");
        selector.add("actualinstamt");
        selector.add("endinstdate");
        //分录
        selector.add("entrys");
        selector.add("billstatus");
        selector.add("entrys.seq");
        selector.add("inststartdate");
        selector.add("instenddate");
        selector.add("instdays");
        selector.add("instprincipalamt");
        selector.add("rate");
        selector.add("ratetrandays");
        selector.add("instamt");
        selector.add("instctg");
        selector.add("datasource"); //来源
        selector.add("calcoverint");
        selector.add("floatint"); //浮息
        selector.add("floatrate");
        selector.add("curtotalint"); //应计利息
        selector.add("totalint"); //利息总额
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            // The source loan bill is loaded again from cfm_loanbill for every entity, so each
            // entity costs one load.
            Long loanBillId = interestEntity.getLong("sourcebillid");
            Date beginDate = interestEntity.getDate("startinstdate");
            Date endDate = interestEntity.getDate("bizdate");
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillId, "cfm_loanbill");
            // The entity's own calcoverint flag is passed into the request, so overdue interest
            // handling can differ from one entity to the next.
            InterestCalcRequest request = InterestCalcRequest.build(loanBill, beginDate, endDate, false)
                    .setCalcOverInt(interestEntity.getBoolean("calcoverint"));
            //全量回款计划
            request.setRepayList(LoanBillRepaymentPlanHelper.getAllRepayList(loanBill.getLong("id"), endDate));
            // The repayment list set above replaces whatever the request built on its own, so the
            // calculation sees every planned repayment up to endDate.
            IntBillExtInfo intBill = InterestCalcHelper.callInt(request);
            // When there is no result or it has no details, the entity is left exactly as it was
            // loaded.
            if (EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())) {
                //预计利息
                interestEntity.set("predictinstamt", intBill.getAmount());
                // An actual amount that is already filled in is kept, and only an empty one is
                // seeded from the calculated amount, so a manual figure survives recalculation.
                if (EmptyUtil.isEmpty(interestEntity.getBigDecimal("actualinstamt"))) {
                    interestEntity.set("actualinstamt", intBill.getAmount());
                }
                //利息分录
                DynamicObjectCollection entrys = interestEntity.getDynamicObjectCollection("entrys");
                InterestCalcHelper.addDetail(entrys, intBill.getExtDetails(), loanBill);
                // The containsProperty checks let entity types without these rate fields pass
                // through. intyearrate is derived from actualinstamt, so it has to be computed
                // after the seeding above.
                if (interestEntity.containsProperty("intyearrate")) {
                    interestEntity.set("intyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("actualinstamt")));
                }
                if (interestEntity.containsProperty("preintyearrate")) {
                    interestEntity.set("preintyearrate", intBill.calcIntYearRate(interestEntity.getBigDecimal("predictinstamt")));
                }
            }
        }
    }
}
