/*
 * Confirms interest bills without filtering any of them out. process marks every bill as accepted,
 * fills the confirmation info for the whole batch and saves it. beforeCommit writes interest back
 * once per distinct source loan bill and then auto writes off each bill with the "settleinfo"
 * operation variable. afterProcess runs the parent's step first and then handles the bills'
 * attachments.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.CfmAttachmentHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class InterestBillConfirmService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(InterestBillConfirmService.class);

    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.addAll(InterestServiceHelper.getAuditSelector());
        ias.add("settlestatus");
        ias.add("creditortype");
        ias.add("instbillctg");
        ias.add("sourcebillid");
        ias.add("datasource");
        ias.add("creditortype");
        ias.add("creditorg");
        ias.add("org");
        ias.add("loanbillno");
        ias.add("calcoverint");
        ias.add("convertintamt");
        return ias;
    }

    /**
     * 处理接息单-确认
     *
     * @param dataEntities dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            logger.info("interestEntity 确认:" + interestEntity.getString("billno"));
            // Unlike audit, every bill is set to accepted whatever its creditor type or entity
            // type.
            interestEntity.set("settlestatus", SettleCenterStatusEnum.ACCEPT.getValue());
        }
        // The batch is wrapped as a list so that all bills are filled in one call.
        BusinessHelper.fillConfirmInfo(Arrays.asList(dataEntities));
        // This stores the status and confirmation changes made above right away, inside process.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Duplicate source ids collapse, so each loan bill is written back once even when several
        // bills point to it.
        Set<Long> loanBillIds = Arrays.stream(dataEntities).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);

        String settleInfoStr = getOperationVariable().get("settleinfo");
        // Write-off runs per bill, after the write-back of interest to the loan bills.
        for (DynamicObject interestEntity : dataEntities) {
            LoanBillHelper.autoWriteOff(interestEntity, settleInfoStr);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Attachments are handled only after the parent's after-processing has finished.
        CfmAttachmentHelper.dealAttachment(dataEntities);
    }
}
