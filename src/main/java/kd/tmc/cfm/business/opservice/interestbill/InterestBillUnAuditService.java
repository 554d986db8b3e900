/*
 * Reverses an interest-bill audit, or returns the bill when the "back" operation variable is set.
 * process clears the confirmation info in the matching way and resets the settlement-center
 * fields. For each bill already written off, it runs a separate unwriteoff operation. beforeCommit
 * then writes interest back to the source loans, but only for out-of-group bills or
 * prepaid-interest categories.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.enums.SettleCenterStatusEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class InterestBillUnAuditService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(InterestBillUnAuditService.class);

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
        ias.add("lendernature");
        ias.add("confirmer");
        ias.add("confirmtime");
        ias.add("creditortype");
        ias.add("datasource");
        ias.add("settlestatus");
        ias.add("datasource");
        ias.add("creditortype");
        ias.add("debtortype");
        ias.add("creditorg");
        ias.add("org");
        ias.add("writeoffstatus");
        ias.add("bankcheckflag");
        ias.add("bitbackinfo");
        ias.add("calcoverint");
        ias.add("isrelcash");
        ias.add("eassrcid");
        return ias;
    }

    /**
     * 反审核时，按操作变量back是否为空分别清除反审核或退回的确认信息
     *
     * @param dataEntities
     * @throws KDException
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject interestEntity : dataEntities) {
            // The variable is read for each bill. Any non-empty value, whatever its content, takes
            // the return path.
            if (EmptyUtil.isEmpty(getOperationVariable().get("back"))) {
                BusinessHelper.clearConfirmInfoForUnAudit(interestEntity);
            } else {
                BusinessHelper.clearConfirmInfoForBack(interestEntity);
            }
            String creditorType = interestEntity.getString("creditortype");
            if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {    // 是结算中心
                String entityName = interestEntity.getDataEntityType().getName();
                // This mirrors audit. An interest bill goes from submitted back to an empty status
                // and loses its bitbackinfo. Any other entity goes from accepted back to add-new
                // and loses its bankcheckflag.
                if ("cfm_interestbill".equals(entityName)) {
                    interestEntity.set("settlestatus", "");
                    interestEntity.set("bitbackinfo", null);
                } else {
                    interestEntity.set("settlestatus", SettleCenterStatusEnum.ADDNEW.getValue());
                    interestEntity.set("bankcheckflag", null);
                }
            }
            // 处理核销状态
            autoUnWriteOff(interestEntity);
        }
    }

    /**
     * 对集团外或预付息的单据回写还款计划
     *
     * @param dataEntities
     * @throws KDException
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // A bill qualifies when it is out of group or its category is prepaid interest; other
        // bills get no write-back.
        List<DynamicObject> interestBills = Arrays.stream(dataEntities)
                .filter(d ->
                        BusinessHelper.isOutGroup(d)
                                || LoanBillHelper.isPrePayint(d.getString("instbillctg")))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(interestBills)) {
            // A set keeps one id per source loan bill, so shared loans are written back once.
            Set<Long> loanBillIds = interestBills.stream().map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.INTEREST);
        }
    }

    private void autoUnWriteOff(DynamicObject intBill) {
        String writeOffStatus = intBill.getString("writeoffstatus");
        // StringUtils.equals accepts a null status and returns false, so a bill with no write-off
        // status is left alone.
        if (StringUtils.equals(WriteOffStatusEnum.WRITEOFF.getValue(), writeOffStatus)) {
            // The operation targets the bill's own entity type, so the same form's unwriteoff is
            // run.
            String entityName = intBill.getDynamicObjectType().getName();
            OperateOption option = OperateOption.create();
            // The unwriteoff operation receives a non-empty "back" variable through its option.
            option.setVariableValue("back", "back");
            // 反核销
            TmcOperateServiceHelper.execOperate("unwriteoff", entityName,
                    new Object[]{intBill.getPkValue()}, option);
        }
    }
}
