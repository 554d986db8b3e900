/*
 * Reverses confirmation of interest bills. process clears each bill's confirmation info and saves
 * the bills explicitly. Before commit, it collects the distinct source loan bill ids and writes
 * back to those loan bills with the INTEREST write-back type. Only sourcebillid is read in
 * beforeCommit, so that field must be in the selector.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class InterestBillUnConfirmService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("sourcebillid");
        ias.add("billno");
        ias.add("billstatus");
        ias.add("repaymentid");
        ias.add("actualinstamt");
        ias.add("endinstdate");
        ias.add("instbillctg");
        ias.add("confirmstatus");
        ias.add("confirmer");
        ias.add("confirmtime");
        ias.add("datasource");
        ias.add("settlestatus");
        ias.add("calcoverint");
        return ias;
    }

    /**
     * 处理接息单-反确认
     *
     * @param dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            BusinessHelper.clearConfirmInfo(interestEntity);
        }
        // Saved here so the cleared confirmation fields are persisted before the commit-phase
        // write-back.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // A Set removes duplicate ids, so a loan bill shared by several interest bills is written
        // back once. For example, source ids 5, 5 and 7 yield the two ids 5 and 7.
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);
    }
}
