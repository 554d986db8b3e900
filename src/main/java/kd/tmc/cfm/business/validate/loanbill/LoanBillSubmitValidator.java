/*
 * Runs the save checks inherited from LoanBillSaveValidator, then the submit checks as a pipeline
 * of stages. Each stage returns only the entities that passed it, and the next stage receives that
 * list. So a bill that fails one stage gets no messages from later stages, and the queries in
 * later stages cover fewer bills. The stages check, in order: the contract state and required
 * banks, the credit limit on the contract, rate adjustment bills audited after the bill was
 * created, and the per-bank share amounts of bills whose loan type satisfies BizTypeEnum.isSL.
 */
package kd.tmc.cfm.business.validate.loanbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cfm.business.resource.CfmBusinessResourceEnum;
import kd.tmc.cfm.common.enums.BizTypeEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanContractStatusEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.repository.RateAdjustBillRepository;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>贷款单提交校验器</p>
 */
public class LoanBillSubmitValidator extends LoanBillSaveValidator  {

    @Override
    public List<String> getSelector() {
        // Uses the parent's field list unchanged.
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Errors found by the save checks do not remove entities from the list; the submit stages
        // start again from the full array.
        super.validate(dataEntitys);
        List<ExtendedDataEntity> dataEntityList = validateBillHead(dataEntitys);
        dataEntityList = validateCreditLimit(dataEntityList);
        dataEntityList = validateAuditDateLargeCreateTime(dataEntityList);
        dataEntityList = validatorBankCateEntry(dataEntityList);
    }

    /**
     * 校验提款基本信息
     *
     * @param dataEntities 贷款单数据
     * @return 校验后的贷款单数据
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntities) {
        // 校验必填项
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            // 校验放款合同是否已关闭
            DynamicObject contractF7 = loanBillDO.getDynamicObject("loancontractbill");
            // A bill without a loan contract skips the contract and bank checks and passes this
            // stage as it is.
            if (EmptyUtil.isEmpty(contractF7)) {
                dataEntityList.add(dataEntity);
            } else if (LoanContractStatusEnum.isClosed(contractF7.getString("contractstatus"))) {
                addErrorMessage(dataEntity, getBizResource(loanBillDO).getLoanStatusNotClose());
            } else {
                String dataSource = loanBillDO.getString("datasource");
                // 校验收款/付款银行为空
                if (DataSourceEnum.isInvest(dataSource)) {
                    if (loanBillDO.getString("loantype").isEmpty()) {
                        addErrorMessage(dataEntity, getBizResource(loanBillDO).getLoantypeNotNull());
                        continue;
                    }
                    DynamicObject loanerAcctBank = loanBillDO.getDynamicObject("loaneracctbank");
                    if (EmptyUtil.isEmpty(loanerAcctBank)) {
                        addErrorMessage(dataEntity, getBizResource(loanBillDO).getLoanerAcctBankNotNull());
                        continue;
                    }
                } else {
                    DynamicObject accountBank = loanBillDO.getDynamicObject("accountbank");
                    if (EmptyUtil.isEmpty(accountBank)) {
                        if (LoanTypeEnum.isBond(loanBillDO.getString("loantype"))) {
                            addErrorMessage(dataEntity, getBizResource(loanBillDO).getBondAcctBankNotNull());
                            continue;
                        } else if (DataSourceEnum.isIfm(dataSource)) {
                            addErrorMessage(dataEntity, getBizResource(loanBillDO).getLoanAcctBankNotNull());
                            continue;
                        }
                        addErrorMessage(dataEntity, getBizResource(loanBillDO).getAcctBankNotNull());
                        continue;
                    }
                }
                // Reached only by bills that passed every branch above.
                dataEntityList.add(dataEntity);
            }

        }
        return dataEntityList;
    }

    /**
     * 校验银团各分行的分摊金额
     */
    private List<ExtendedDataEntity> validatorBankCateEntry(List<ExtendedDataEntity> dataEntitys) {
        if (EmptyUtil.isEmpty(dataEntitys)) {
            return dataEntitys;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        List<ExtendedDataEntity> checkDataEntitys = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            // Only bills whose loan type satisfies BizTypeEnum.isSL are checked here; all others
            // pass straight through.
            if (!BizTypeEnum.isSL(loanBill.getString("loantype"))) {
                dataEntityList.add(dataEntity);
                continue;
            }

            // 提款金额
            BigDecimal drawAmount = loanBill.getBigDecimal("drawamount");
            // 各分行分摊金额合计
            DynamicObjectCollection bankCateEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            // Null share amounts are left out of the sum, and compareTo ignores scale. For
            // example, a draw amount of 100.00 with shares of 60 and 40 matches, but shares of 60
            // and 30 (total 90) give an error.
            BigDecimal totalAmount = bankCateEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getBigDecimal("e_shareamount"))).map(o -> o.getBigDecimal("e_shareamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (drawAmount.compareTo(totalAmount) != 0) {
                String defaultStr = ResManager.loadKDString("提款金额", "LoanBillSubmitValidator_0", "tmc-cfm-business");
                LocaleString drawAmountName =  loanBill.getDataEntityType().getProperties().get("drawamount").getDisplayName();
                // The message uses the drawamount field's display name and falls back to the
                // localized default text when there is none.
                addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_1.loadKDString(drawAmountName != null ? drawAmountName.getLocaleValue() : defaultStr));
                continue;
            }
            checkDataEntitys.add(dataEntity);
        }

        if (EmptyUtil.isEmpty(checkDataEntitys)) {
            return dataEntityList;
        }

        // 按放款合同分组
        Map<Long, List<ExtendedDataEntity>> loanBillGroupMap = checkDataEntitys.stream().collect(Collectors.groupingBy(d -> d.getDataEntity().getLong("loancontractbill.id")));
        // 放款合同未提款分行额度，所有放款合同一次性查询
        Map<Long, Map<Long, BigDecimal>> contractDrawAmountMap = LoanBillHelper.getSlBankNotdrawamount(loanBillGroupMap.keySet());
        for (ExtendedDataEntity dataEntity : checkDataEntitys) {
            DynamicObject loanBill = dataEntity.getDataEntity();
            long contractId = loanBill.getLong("loancontractbill.id");
            // 根据放款合同获取各分行的未提款金额
            Map<Long, BigDecimal> slBankNotdrawamountMap = contractDrawAmountMap.get(contractId);
            // A contract with no un-drawn data skips the per-bank checks and passes.
            if (EmptyUtil.isEmpty(slBankNotdrawamountMap)) {
                dataEntityList.add(dataEntity);
                continue;
            }
            boolean isBreak = false;
            DynamicObjectCollection bankCateEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            // Rows are checked in order and only the first failing row is reported, with its
            // 1-based position; a bill with a failing row is not passed on.
            for (int i = 0; i < bankCateEntrys.size(); i++) {
                DynamicObject bankCateEntry = bankCateEntrys.get(i);
                BigDecimal shareAmount = bankCateEntry.getBigDecimal("e_shareamount");
                BigDecimal conAmount = bankCateEntry.getBigDecimal("e_contractamount");
                // Also an error when a row's share amount is larger than that row's
                // e_contractamount.
                if (shareAmount != null && conAmount.compareTo(shareAmount) < 0) {
                    addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_2.loadKDString(i + 1));
                    isBreak = true;
                    break;
                }
                DynamicObject bank = bankCateEntry.getDynamicObject("e_bank");
                if (bank != null) {
                    // A bank missing from the map counts as having zero un-drawn, so any positive
                    // share for it fails. For example, a share of 50 against 40 un-drawn fails,
                    // and the message shows 40 at the currency's precision.
                    BigDecimal bankNotDrawAmount = slBankNotdrawamountMap.getOrDefault(bank.getLong("id"), BigDecimal.ZERO);
                    // 分行分摊金额大于该分行的未提款金额
                    if (shareAmount != null && shareAmount.compareTo(bankNotDrawAmount) > 0) {
                        DynamicObject currency = loanBill.getDynamicObject("currency");
                        // 金额字段精度
                        int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
                        addErrorMessage(dataEntity, CfmBusinessResourceEnum.LoanBillSubmitValidator_3.loadKDString(i + 1, bankNotDrawAmount.setScale(amtPrecision)));
                        isBreak = true;
                        break;
                    }
                }
            }
            if (!isBreak) {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 融资模型为空或启用授信额度，且债权人类型为金融机构时，放款合同必须填写授信额度。
     */
    private List<ExtendedDataEntity> validateCreditLimit(List<ExtendedDataEntity> dataEntitys) {
        // Bond bills skip this stage, and whether the batch is bond is judged from the first
        // entity alone.
        if (EmptyUtil.isEmpty(dataEntitys) || LoanBillHelper.isBond(dataEntitys.get(0).getDataEntity())) {
            return dataEntitys;
        }

        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            // 融资模型
            DynamicObject productFactory = loanBillDO.getDynamicObject("productfactory");
            DynamicObject contractbill = loanBillDO.getDynamicObject("loancontractbill");
            // The credit limit counts as enabled when there is no financing model or when the
            // model's iscreditlimit flag is set.
            boolean isCreditLimit = EmptyUtil.isEmpty(productFactory) || productFactory.getBoolean("iscreditlimit");
            // An error needs all four conditions: credit limit enabled, a contract present, no
            // creditlimit on that contract, and creditortype equal to bd_finorginfo. For example,
            // a bill with no contract always passes.
            if (isCreditLimit && EmptyUtil.isNoEmpty(contractbill) && EmptyUtil.isEmpty(contractbill.getDynamicObject("creditlimit")) && "bd_finorginfo".equals(loanBillDO.getString("creditortype"))) {
                addErrorMessage(dataEntity, getBizResource(loanBillDO).getLbSubmitCreditLimitNotNull());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 存在审核日期晚于贷款单创建时间的利率调整单时不允许提交
     */
    private List<ExtendedDataEntity> validateAuditDateLargeCreateTime(List<ExtendedDataEntity> dataEntitys) {
        // As in the credit-limit stage, the bond skip is decided by the first entity alone.
        if (EmptyUtil.isEmpty(dataEntitys) || LoanBillHelper.isBond(dataEntitys.get(0).getDataEntity())) {
            return dataEntitys;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntitys.size());
        List<DynamicObject> loanBills = dataEntitys.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // One repository call covers all bills and returns, for each loan bill id, whether a
        // matching rate adjustment bill exists.
        Map<Long, Boolean> hasRateAdjustBillMap = RateAdjustBillRepository.getAuditDateLargeCreateTime(loanBills);

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject loanBillDO = dataEntity.getDataEntity();
            if (hasRateAdjustBillMap.get(loanBillDO.getLong("id"))) {
                addErrorMessage(dataEntity, getBizResource(loanBillDO).getLbSubmitHaveRateAdjustBill());
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }
}
