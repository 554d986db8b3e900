/*
 * Checks loan change application bills before their audit is reversed, and rejects any whose
 * reversal would conflict with other activity on the same loan bill. getSelector adds the fields
 * that the later checks read. validate runs several checks in order for each entity. A
 * settlement-center target-bill error or an in-transit application under the same loan bill skips
 * the remaining checks for that entity. Otherwise the bill must be the most recently modified
 * application for its loan bill number, and no follow-up bills may exist after its modify time.
 * Failures are recorded with addErrorMessage rather than thrown, so one entity can collect several
 * messages.
 */
package kd.tmc.cfm.business.validate.loanbillapply;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.business.helper.LoanBillApplyHelper;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.helper.BusinessHelper;
import kd.tmc.cfm.common.repository.RepaymentBillRepository;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 反审核校验器
 */
public class LoanBillApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // validate and the private checks read each of these fields from the entity, so they are
        // added to the parent's selector list.
        List<String> sl = super.getSelector();
        sl.add("loanbillno");
        sl.add("loanbill");
        sl.add("bizstatus");
        sl.add("modifytime");
        sl.add("creditortype");
        return sl;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String loanBillNo = applyBill.getString("loanbillno");
            DynamicObject loanBill = applyBill.getDynamicObject("loanbill");
            // The main loan bill's id scopes both the in-transit query and every after-change
            // query.
            Long loanBillId = loanBill.getLong("id");
            //清算中心是否已制单
            if (checkTargetBills(dataEntity, applyBill)) {
                // Once a settlement-center error is recorded, the other checks are skipped, so the
                // entity gets only that one message.
                continue;
            }
            // 主合同内是否存在在途申请单
            DynamicObject onWayApply = LoanBillApplyHelper.queryOnWayApplyById(loanBillId, applyBill.getLong("id"));
            if (EmptyUtil.isNoEmpty(onWayApply)) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_2.loadKDString(loanBillNo));
                continue;
            }
            //反审核单据必须是最新单据
            DynamicObjectCollection applyBills = QueryServiceHelper.query("cfm_apply_loanbill", "id",
                    new QFilter[]{new QFilter("loanbillno", "=", loanBillNo)}, "modifytime desc", 1);
            // The query sorts by modifytime descending and keeps one row, which gives the latest
            // application for this loan bill number. For example, if application A was modified
            // before application B, only B passes. There is no continue after this error, so the
            // after-change checks still add their own messages.
            if (!applyBill.get("id").equals(applyBills.get(0).get("id"))) {
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_1.loadKDString(loanBillNo));
            }
            // 校验变更日期后的单据是否存在
            checkAfterChgBill(dataEntity, applyBill, loanBillId, loanBillNo);
        }
    }

    /**
     * 清算中心是否已制单变更
     *
     * @param dataEntity
     * @param applyBill
     */
    private boolean checkTargetBills(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        String creditorType = applyBill.getString("creditortype");
        if (CreditorTypeEnum.SETTLECENTER.getValue().equals(creditorType)) {
            // The helper returns a non-blank message when target bills exist for this bill type
            // and id. Only settlement-center creditors are checked; other creditor types return
            // false at once.
            String checkTargetBillsMsg = BusinessHelper.checkTargetBills(applyBill.getDataEntityType().getName(), Long.valueOf(applyBill.getLong("id")), null);
            if (StringUtils.isNotBlank(checkTargetBillsMsg)) {
                addErrorMessage(dataEntity, checkTargetBillsMsg);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验变更日期后的单据是否存在
     *
     * @param dataEntity
     * @param applyBill
     * @param loanBillId
     * @param loanBillNo
     */
    private void checkAfterChgBill(ExtendedDataEntity dataEntity, DynamicObject applyBill, Long loanBillId, String loanBillNo) {
        // The application's modify time serves as the change date. Each query below looks for
        // bills under the loan bill that come after it.
        Date modifyTime = applyBill.getDate("modifytime");
        //主合同内是否存在变更后新增的还款单据
        DynamicObject repaymentBill = RepaymentBillRepository.getAfterChgRepaymentBill(loanBillId, modifyTime);
        // Each bill kind is checked on its own with no early return, so every conflicting kind is
        // reported together. Each message names the loan bill number and the bill number found.
        if (EmptyUtil.isNoEmpty(repaymentBill)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_3.loadKDString(loanBillNo,
                    repaymentBill.getString("billno")));
        }
        //校验变更日期后的付息单据
        DynamicObject afterChgPayIntBatch = LoanBillApplyHelper.queryAfterChgPayIntBatch(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPayIntBatch)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_4.loadKDString(loanBillNo,
                    afterChgPayIntBatch.getString("billno")));
        }
        // Interest payments are checked twice, once for the batch bill and once for the single
        // bill, and each hit gets its own message. The accrual checks below follow the same
        // pattern.
        DynamicObject afterChgPayInt = LoanBillApplyHelper.queryAfterChgPayInt(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPayInt)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_5.loadKDString(loanBillNo,
                    afterChgPayInt.getString("billno")));
        }
        //校验变更日期后的预提单据
        DynamicObject afterChgPreIntBatch = LoanBillApplyHelper.queryAfterChgPreIntBatch(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPreIntBatch)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_6.loadKDString(loanBillNo,
                    afterChgPreIntBatch.getString("billno")));
        }
        DynamicObject afterChgPreInt = LoanBillApplyHelper.queryAfterChgPreInt(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgPreInt)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_7.loadKDString(loanBillNo,
                    afterChgPreInt.getString("billno")));
        }
        //校验变更日期后的展期单据
        DynamicObject afterChgExtend = LoanBillApplyHelper.queryAfterChgExtend(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgExtend)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_8.loadKDString(loanBillNo,
                    afterChgExtend.getString("billno")));
        }
        //校验变更日期后的调息单
        DynamicObject afterChgAdjust = LoanBillApplyHelper.queryAfterChgAdjust(loanBillId, modifyTime);
        if (EmptyUtil.isNoEmpty(afterChgAdjust)) {
            addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillApplyUnAuditValidator_9.loadKDString(loanBillNo,
                    afterChgAdjust.getString("billno")));
        }
    }
}
