/*
 * Supplies the localized texts for financing validators and operations. Each public method loads
 * one text through load, using a key made of AbstractBizResource_ plus the method name, with the
 * Chinese text as the default. The text is therefore looked up on every call rather than cached.
 * getExistsUnifyRelation is the one method that fills its own %s; the others return the raw
 * pattern. All public methods are non-final, so a subclass can replace any single text while
 * keeping the rest.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资校验与操作提示的多语言资源。按单据数据来源由 BizResourceFactory 取得；
 * 各提示在此给出默认（融资管理）文字，数据来源特有的文字由子类覆盖。
 * 含 %s 的文字由调用方用 String.format 填充。
 */
public abstract class AbstractBizResource {
    /** 资源所属工程 */
    protected static final String PROJECT = "tmc-cfm-common";

    /** 按默认文字与资源 key 取本地化文字 */
    protected String load(String text, String key) {
        // The key and PROJECT identify the entry, with text as the default wording. Each key must
        // stay unique so that two messages never share one translation.
        return ResManager.loadKDString(text, key, PROJECT);
    }

    /** 还款保存/提交：还款明细行未选放款单 */
    public String checkEntryNoData() {
        // Checks a single row; getLoansEntrysNotNull covers a repayment detail with no rows at
        // all.
        return load("还款明细的放款单不能为空。", "AbstractBizResource_checkEntryNoData");
    }

    /** 利率调整反审核：放款单存在未完成的结息 */
    public String checkExtLoanBillHasUnauditInt() {
        // Names both unaudited interest bills and business handling bills as blockers.
        return load("调整的放款单存在未审核的付息单或业务处理单，不能反审核。", "AbstractBizResource_checkExtLoanBillHasUnauditInt");
    }

    /** 合同提交（同步提款）：担保信息为空 */
    public String checkGuaranteeEntry() {
        // Tells the user to enter the guarantee data on the contract itself.
        return load("同步提款占用的授信额度已关联担保，请先录入合同的担保信息。", "AbstractBizResource_checkGuaranteeEntry");
    }

    /** 下推预提：已预提至本次截止日之后（fmt 1：放款单号） */
    public String checkPreIntStartEndDate() {
        // Takes one %s for the loan bill number. The text blocks the action when an existing
        // pre-interest bill ends on or after the new end date.
        return load("放款单%s已有预提截止日不早于本次预提截止日的预提单，不能预提。", "AbstractBizResource_checkPreIntStartEndDate");
    }

    /** 利率调整反审核：数据来源与界面不符（fmt 1：数据来源名称） */
    public String checkRateAdjustOpSite() {
        // Expects exactly one format argument; String.format without it throws
        // MissingFormatArgumentException.
        return load("数据来源为%s的利率调整单不能在当前界面操作。", "AbstractBizResource_checkRateAdjustOpSite");
    }

    /** 放款提交（内部金融）：账户为空 */
    public String getAcctBankNotNull() {
        // Generic receiving-account text; the bond, loan and contract variants follow in this
        // class.
        return load("收款账户不能为空。", "AbstractBizResource_getAcctBankNotNull");
    }

    /** 放款反审核：内部金融生成的放款单 */
    public String getBillGenTypeMsg() {
        // Directs the user to internal finance to unaudit the bill instead.
        return load("该放款单由内部金融生成，请在内部金融中反审核。", "AbstractBizResource_getBillGenTypeMsg");
    }

    /** 放款提交（债券）：账户为空 */
    public String getBondAcctBankNotNull() {
        // Bond counterpart of getAcctBankNotNull.
        return load("债券的收款账户不能为空。", "AbstractBizResource_getBondAcctBankNotNull");
    }

    /** 合同提交：委托贷款须录委托单位 */
    public String getCbClientorgNotNull() {
        // The text applies only to entrusted loans.
        return load("委托贷款的委托单位不能为空。", "AbstractBizResource_getCbClientorgNotNull");
    }

    /** 债券合同：到期日须晚于起息日1天以上 */
    public String getCbEnddateMin() {
        // The text asks for more than one day between the value date and maturity.
        return load("到期日与起息日须相差1天以上。", "AbstractBizResource_getCbEnddateMin");
    }

    /** 合同提交：期限条款特殊说明必填 */
    public String getCbIslimitCheck() {
        // The special note is required only when a term clause is present.
        return load("有期限条款时，期限条款特殊说明必填。", "AbstractBizResource_getCbIslimitCheck");
    }

    /** 放款保存：一次提款的合同已有放款单 */
    public String getCbOnlyOnceLoan() {
        // For single-draw contracts, any second loan bill is refused.
        return load("该合同为一次提款，已有放款单，不能再次放款。", "AbstractBizResource_getCbOnlyOnceLoan");
    }

    /** 放款反审核（本方内部贷款）：提款状态须为已提款 */
    public String getCbUnauditLoanDrawType() {
        // Specific to own-party internal loans and requires drawn status.
        return load("放款单不是已提款状态，不能反审核。", "AbstractBizResource_getCbUnauditLoanDrawType");
    }

    /** 反确认：确认状态不是已确认 */
    public String getConfirmStatusError() {
        // Paired with getUnauditConfirmStatus, which asks for waiting-to-confirm status before
        // unaudit.
        return load("确认状态须为已确认。", "AbstractBizResource_getConfirmStatusError");
    }

    /** 合同提交：账户为空 */
    public String getContractAcctBankNotNull() {
        // Contract-level account text; getLoanAcctBankNotNull is the loan-level one.
        return load("合同的收款账户不能为空。", "AbstractBizResource_getContractAcctBankNotNull");
    }

    /** 投资合同提交：借款人账户为空 */
    public String getContractLoanerAcctBankNotNull() {
        // Investment contract variant that names the borrower account.
        return load("投资合同的借款人账户不能为空。", "AbstractBizResource_getContractLoanerAcctBankNotNull");
    }

    /** 合同提交：债权人为空 */
    public String getCreditorCanNotNull() {
        return load("债权人不能为空。", "AbstractBizResource_getCreditorCanNotNull");
    }

    /** 合同提交（同步提款）：提款金额大于合同金额 */
    public String getDrawAmtLargeThanAmt() {
        // The upper bound is the contract amount; getDrawAmtLessThanZero gives the lower bound.
        return load("同步提款金额不能大于合同金额。", "AbstractBizResource_getDrawAmtLargeThanAmt");
    }

    /** 合同提交（同步提款）：提款金额不大于0 */
    public String getDrawAmtLessThanZero() {
        // The text demands a strictly positive amount, so zero fails as well as negatives.
        return load("同步提款金额必须大于0。", "AbstractBizResource_getDrawAmtLessThanZero");
    }

    /** 合同提交（同步提款、银团）：提款金额与放款金额合计不等 */
    public String getDrawAmtNotEqLoanAmt() {
        // Compares the sync draw amount with the syndicate loan total, which must be equal.
        return load("同步提款金额须等于银团信息的放款金额合计。", "AbstractBizResource_getDrawAmtNotEqLoanAmt");
    }

    /** 合同提交（银团）：放款金额大于份额金额（fmt 1：行号） */
    public String getDrawAmtNotlargeConamt() {
        return load("银团信息第%s行：放款金额不能大于份额金额。", "AbstractBizResource_getDrawAmtNotlargeConamt");
    }

    /** 合同提交（同步提款）：提款日期早于开始日期 */
    public String getDrawDateLessThanStartDate() {
        // The lower bound is the contract start date.
        return load("同步提款日期不能早于合同开始日期。", "AbstractBizResource_getDrawDateLessThanStartDate");
    }

    /** 展期反审核：期初单据 */
    public String getEbUnauditContractinit() {
        // Opening-balance extension bills cannot be unaudited at all.
        return load("期初展期单不能反审核。", "AbstractBizResource_getEbUnauditContractinit");
    }

    /** 展期反审核：还款计划日期晚于原到期日（fmt 1：放款单号） */
    public String getEbUnauditRepayPlandate() {
        // Refers to the original maturity date from before the extension.
        return load("放款单%s的还款计划存在晚于原到期日的还款日期，不能反审核。", "AbstractBizResource_getEbUnauditRepayPlandate");
    }

    /** 变更申请提交：还款计划日期为空（fmt 1：行号） */
    public String getExRepaymentDateNull() {
        return load("还款计划第%s行：预计还款日期不能为空。", "AbstractBizResource_getExRepaymentDateNull");
    }

    /** 期初反结束初始化：放款单被其他放款单统借统还关联（含关联单号） */
    public String getExistsUnifyRelation(String billNos) {
        // Formats here, unlike the other %s texts. Callers pass the bill numbers already joined
        // into one string and need not format the result again.
        return String.format(load("放款单已被统借统还的放款单%s关联，不能反结束初始化。", "AbstractBizResource_getExistsUnifyRelation"), billNos);
    }

    /** 展期反审核：内部金融来源的融资展期单 */
    public String getExtendBillGenTypeMsg() {
        // Mirror of getIfmExtendBillGenTypeMsg: this one sends internal-finance extensions back to
        // internal finance.
        return load("数据来源为内部金融的展期单，请在内部金融中反审核。", "AbstractBizResource_getExtendBillGenTypeMsg");
    }

    /** 期初反结束初始化：存在展期单 */
    public String getExtendDisendinitbill() {
        // One of several blockers for undoing end of initialization, alongside the loan, interest,
        // pre-interest and repayment bill texts below.
        return load("合同已有非期初的展期单，不能反结束初始化。", "AbstractBizResource_getExtendDisendinitbill");
    }

    /** 放款反审核：存在展期记录 */
    public String getHasExtendBillCannotDO() {
        // Blocks unaudit on its own; one extension on the loan bill is enough.
        return load("放款单已有展期记录，不能反审核。", "AbstractBizResource_getHasExtendBillCannotDO");
    }

    /** 放款反审核：存在利率调整记录 */
    public String getHaveRateAdjustBillCannotDO() {
        // Blocks unaudit on its own; one rate adjustment on the loan bill is enough.
        return load("放款单已有利率调整记录，不能反审核。", "AbstractBizResource_getHaveRateAdjustBillCannotDO");
    }

    /** 付息反审核：还款生成的付息单 */
    public String getIbRePayBiz() {
        // Sends the user to the repayment bill, since the interest bill came from it.
        return load("该付息单由还款生成，不能单独反审核，请反审核还款单。", "AbstractBizResource_getIbRePayBiz");
    }

    /** 付息：已有未完成的付息单（fmt 1：单号） */
    public String getIbSubmitOnlyoneValidator() {
        // Allows only one unfinished interest bill per loan bill; the %s shows the bill number
        // that blocks the new one.
        return load("存在未完成的付息单%s，同一放款单只能有一张未完成的付息单。", "AbstractBizResource_getIbSubmitOnlyoneValidator");
    }

    /** 付息反确认：还款生成的付息单 */
    public String getIbUnConfirmPayIntBill() {
        // Unconfirm counterpart of getIbRePayBiz, again pointing to the repayment bill.
        return load("该付息单由还款生成，不能单独反确认，请反确认还款单。", "AbstractBizResource_getIbUnConfirmPayIntBill");
    }

    /** 合同已手工结束（fmt 1：合同号） */
    public String getIbUnOpContractByHandEnd() {
        // Shared contract-ended message with one %s for the contract number.
        return load("合同%s已手工结束，不能操作。", "AbstractBizResource_getIbUnOpContractByHandEnd");
    }

    /** 付息反审核/反确认：期初单据 */
    public String getIbUnauditContractinit() {
        // Covers both unaudit and unconfirm for opening-balance interest bills.
        return load("期初付息单不能反审核或反确认。", "AbstractBizResource_getIbUnauditContractinit");
    }

    /** 展期反审核：存在下游单据 */
    public String getIfmExtendBillExitDownBill() {
        return load("展期单已生成下游单据，不能反审核。", "AbstractBizResource_getIfmExtendBillExitDownBill");
    }

    /** 展期反审核：融资来源的内部金融展期单 */
    public String getIfmExtendBillGenTypeMsg() {
        // Sends financing-sourced extensions back to financing management.
        return load("数据来源为融资管理的展期单，请在融资管理中反审核。", "AbstractBizResource_getIfmExtendBillGenTypeMsg");
    }

    /** 期初反结束初始化：存在放款单 */
    public String getInbDisendinit1bill() {
        return load("合同已有非期初的放款单，不能反结束初始化。", "AbstractBizResource_getInbDisendinit1bill");
    }

    /** 期初反结束初始化：存在付息单 */
    public String getInbDisendinitIbILL() {
        return load("期初放款单已有付息单，不能反结束初始化。", "AbstractBizResource_getInbDisendinitIbILL");
    }

    /** 期初反结束初始化：状态不是已初始化 */
    public String getInbDisendinitInitstatus() {
        // Opposite state to getInbEndinitInitstatus: undoing needs the initialized state, while
        // ending needs the initializing state.
        return load("初始化状态须为已初始化。", "AbstractBizResource_getInbDisendinitInitstatus");
    }

    /** 期初反结束初始化：存在预提单 */
    public String getInbDisendinitPbill() {
        return load("期初放款单已有预提单，不能反结束初始化。", "AbstractBizResource_getInbDisendinitPbill");
    }

    /** 期初反结束初始化：存在还款单 */
    public String getInbDisendinitRbill() {
        return load("期初放款单已有非期初的还款单，不能反结束初始化。", "AbstractBizResource_getInbDisendinitRbill");
    }

    /** 期初生成还款计划：放款分录为空 */
    public String getInbEndLoanNotNull() {
        // Raised when the loan entry is empty while opening data builds a repayment plan.
        return load("放款信息不能为空。", "AbstractBizResource_getInbEndLoanNotNull");
    }

    /** 期初结束初始化：状态不是初始化中 */
    public String getInbEndinitInitstatus() {
        return load("初始化状态须为初始化中。", "AbstractBizResource_getInbEndinitInitstatus");
    }

    /** 期初（债券）：币种为空 */
    public String getInitCurrenyIsNotNull() {
        return load("币种不能为空。", "AbstractBizResource_getInitCurrenyIsNotNull");
    }

    /** 固定频率结息时结息计划必填 */
    public String getInterestSettledPlanNotNull() {
        return load("结息计划不能为空。", "AbstractBizResource_getInterestSettledPlanNotNull");
    }

    /** 放款保存：提款金额为空或0 */
    public String getLbDrawamountZeroChecksum() {
        // Treats an empty amount and a zero amount the same way.
        return load("提款金额不能为空或0。", "AbstractBizResource_getLbDrawamountZeroChecksum");
    }

    /** 付息计划：预计付息日期重复 */
    public String getLbExInstdateCheck() {
        return load("付息计划的预计付息日期不能重复。", "AbstractBizResource_getLbExInstdateCheck");
    }

    /** 变更申请：还款计划合计不等于提款金额 */
    public String getLbExdrawamountCheck() {
        // The sum of planned principal must match the draw amount exactly.
        return load("还款计划的计划还本金额合计须等于提款金额。", "AbstractBizResource_getLbExdrawamountCheck");
    }

    /** 付息计划保存：日期顺序不对 */
    public String getLbInstPlanSaveCheck() {
        // Same wording pattern as getLbSCheduleSaveCheck, but for the interest plan.
        return load("付息计划的日期须按先后顺序填写，且在放款期间内。", "AbstractBizResource_getLbInstPlanSaveCheck");
    }

    /** 放款保存：超过合同可提款金额 */
    public String getLbLessThanNotDrawAmountCheck() {
        // The upper bound is the contract's drawable amount.
        return load("提款金额不能大于合同的可提款金额。", "AbstractBizResource_getLbLessThanNotDrawAmountCheck");
    }

    /** 变更申请：计划还本小于已还金额（fmt 2：行号、已还金额） */
    public String getLbPreAmtIsLessYetAmt() {
        // Argument order matters: swapping the row number and the amount still formats without
        // error but shows the wrong text.
        return load("还款计划第%s行：计划还本金额不能小于已还金额%s。", "AbstractBizResource_getLbPreAmtIsLessYetAmt");
    }

    /** 变更申请：计划还本金额为空 */
    public String getLbPreAmtIsNotnull() {
        // Reports a missing planned principal without a row number, unlike the row-level texts
        // nearby.
        return load("还款计划的计划还本金额不能为空。", "AbstractBizResource_getLbPreAmtIsNotnull");
    }

    /** 付息计划：付息账户为空（fmt 1：行号） */
    public String getLbPreInstAccountIsNotnull() {
        // Row-numbered like the neighbouring interest plan texts; each expects one argument.
        return load("付息计划第%s行：付息账户不能为空。", "AbstractBizResource_getLbPreInstAccountIsNotnull");
    }

    /** 付息计划：计息金额为空（fmt 1：行号） */
    public String getLbPreInstAmtIsNotnull() {
        return load("付息计划第%s行：计息金额不能为空。", "AbstractBizResource_getLbPreInstAmtIsNotnull");
    }

    /** 付息计划：付息日期为空（fmt 1：行号） */
    public String getLbPreInstDateIsNotnull() {
        return load("付息计划第%s行：付息日期不能为空。", "AbstractBizResource_getLbPreInstDateIsNotnull");
    }

    /** 还款计划保存：日期顺序不对 */
    public String getLbSCheduleSaveCheck() {
        return load("还款计划的日期须按先后顺序填写，且在放款期间内。", "AbstractBizResource_getLbSCheduleSaveCheck");
    }

    /** 放款单保存成功 */
    public String getLbSaveSucc() {
        // A success notice, not a validation error.
        return load("放款单保存成功。", "AbstractBizResource_getLbSaveSucc");
    }

    /** 放款保存：还款计划校验不通过 */
    public String getLbSaveTips() {
        // Warns after the save has already happened, so the bill stays saved while the plan needs
        // adjusting.
        return load("放款单已保存，但还款计划不在放款期间内或计划还本合计不等于提款金额，请调整还款计划。", "AbstractBizResource_getLbSaveTips");
    }

    /** 放款提交：授信额度为空 */
    public String getLbSubmitCreditLimitNotNull() {
        return load("融资模型占用授信，合同的授信额度不能为空。", "AbstractBizResource_getLbSubmitCreditLimitNotNull");
    }

    /** 放款提交/审核：创建后有利率调整 */
    public String getLbSubmitHaveRateAdjustBill() {
        // Asks the user to readjust the rate before retrying the operation.
        return load("放款单创建后存在已审核的利率调整单，请重新调整利率后再操作。", "AbstractBizResource_getLbSubmitHaveRateAdjustBill");
    }

    /** 放款反审核/确认：期初单据 */
    public String getLbSunauditContractInit() {
        return load("期初放款单不能操作。", "AbstractBizResource_getLbSunauditContractInit");
    }

    /** 放款提交：账户为空 */
    public String getLoanAcctBankNotNull() {
        return load("放款的收款账户不能为空。", "AbstractBizResource_getLoanAcctBankNotNull");
    }

    /** 期初（债券）：还款方式为空（fmt 1：行号） */
    public String getLoanBondEntryRepayMentWayIsNotNull() {
        // Bond variant of getLoanRepayMentWayIsNotNull, with one row-number argument.
        return load("放款信息第%s行：还款方式不能为空。", "AbstractBizResource_getLoanBondEntryRepayMentWayIsNotNull");
    }

    /** 放款保存：放款日期晚于合同到期日 */
    public String getLoanDateAfterEndDate() {
        return load("放款日期不能晚于合同到期日期。", "AbstractBizResource_getLoanDateAfterEndDate");
    }

    /** 放款保存：放款日期早于合同开始日 */
    public String getLoanDateBeforeStartDate() {
        // The lower bound is the contract start date; getLoanDateAfterEndDate gives the upper
        // bound.
        return load("放款日期不能早于合同开始日期。", "AbstractBizResource_getLoanDateBeforeStartDate");
    }

    /** 期初：提款金额为空（fmt 1：行号） */
    public String getLoanEntryDrawAmtIsNotNull() {
        // The loan entry row texts here and nearby each take one row-number argument.
        return load("放款信息第%s行：提款金额不能为空。", "AbstractBizResource_getLoanEntryDrawAmtIsNotNull");
    }

    /** 期初：到期日为空（fmt 1：行号） */
    public String getLoanEntryExpireDateIsNotNull() {
        return load("放款信息第%s行：到期日不能为空。", "AbstractBizResource_getLoanEntryExpireDateIsNotNull");
    }

    /** 期初：放款日期为空（fmt 1：行号） */
    public String getLoanEntryLoanDateIsNotNull() {
        return load("放款信息第%s行：放款日期不能为空。", "AbstractBizResource_getLoanEntryLoanDateIsNotNull");
    }

    /** 投资合同提交：借款人为空 */
    public String getLoanFundOrgNotNull() {
        return load("借款人不能为空。", "AbstractBizResource_getLoanFundOrgNotNull");
    }

    /** 付息：放款单未确认 */
    public String getLoanInterestConfirmStatus() {
        return load("放款单未确认，不能付息。", "AbstractBizResource_getLoanInterestConfirmStatus");
    }

    /** 付息：放款单状态不符 */
    public String getLoanInterestStatus() {
        // Lists the allowed states: audited, plus drawn, partly repaid or repaid.
        return load("只有已审核且已提款、部分还款或已还款的放款单才能付息。", "AbstractBizResource_getLoanInterestStatus");
    }

    /** 下推预提：放款单未确认 */
    public String getLoanPreInterestConfirmStatus() {
        // Pre-interest counterpart of getLoanInterestConfirmStatus.
        return load("放款单未确认，不能预提。", "AbstractBizResource_getLoanPreInterestConfirmStatus");
    }

    /** 放款保存：调息日不早于到期日 */
    public String getLoanRateadjustDateRange() {
        return load("调息日须早于到期日。", "AbstractBizResource_getLoanRateadjustDateRange");
    }

    /** 期初：还款方式为空 */
    public String getLoanRepayMentWayIsNotNull() {
        return load("还款方式不能为空。", "AbstractBizResource_getLoanRepayMentWayIsNotNull");
    }

    /** 变更申请提交：放款单状态不符 */
    public String getLoanStatusByApply() {
        // Narrower than the interest payment rule: only drawn or partly repaid bills can be
        // changed.
        return load("只有已提款或部分还款的放款单才能变更。", "AbstractBizResource_getLoanStatusByApply");
    }

    /** 放款提交/审核：合同已结束 */
    public String getLoanStatusNotClose() {
        return load("合同已结束，不能操作。", "AbstractBizResource_getLoanStatusNotClose");
    }

    /** 放款提交（投资）：借款人账户为空 */
    public String getLoanerAcctBankNotNull() {
        return load("借款人账户不能为空。", "AbstractBizResource_getLoanerAcctBankNotNull");
    }

    /** 还款保存/提交：还款明细为空 */
    public String getLoansEntrysNotNull() {
        // Whole-detail check; checkEntryNoData covers a single row with no loan bill.
        return load("还款明细至少要有一行。", "AbstractBizResource_getLoansEntrysNotNull");
    }

    /** 放款提交（投资）：借款类别为空 */
    public String getLoantypeNotNull() {
        return load("借款类别不能为空。", "AbstractBizResource_getLoantypeNotNull");
    }

    /** 放款保存：无提款金额又无提款计划 */
    public String getNoDrawPlanAndAmountNull() {
        // Covers the case where there is neither an amount nor a usable draw plan.
        return load("提款金额不能为空，且合同没有可用的提款计划。", "AbstractBizResource_getNoDrawPlanAndAmountNull");
    }

    /** 合同提交（同步提款）：固定还款金额过大 */
    public String getPayAmtLargeThanDrawAmt() {
        return load("固定还款金额不能大于同步提款金额。", "AbstractBizResource_getPayAmtLargeThanDrawAmt");
    }

    /** 预提提交：实际预提金额为空或0 */
    public String getPbActpreinstamtMustmorezore() {
        return load("实际预提金额必须大于0。", "AbstractBizResource_getPbActpreinstamtMustmorezore");
    }

    /** 预提提交：同批有重复放款单 */
    public String getPbRepeatloanbillSumbit() {
        // Concerns several pre-interest bills for one loan bill in the same submit batch.
        return load("同一放款单的多张预提单不能同时提交。", "AbstractBizResource_getPbRepeatloanbillSumbit");
    }

    /** 预提保存：开始日不早于截止日 */
    public String getPbSaveEndmoreStartValidator() {
        return load("预提截止日须晚于预提开始日。", "AbstractBizResource_getPbSaveEndmoreStartValidator");
    }

    /** 放款保存：调整周期为空 */
    public String getRateAdjustCycleNotNull() {
        // One of the required floating-rate settings; each missing setting has its own text.
        return load("利率调整周期不能为空。", "AbstractBizResource_getRateAdjustCycleNotNull");
    }

    /** 放款保存：调整方式为空 */
    public String getRateAdjustStyleNotNull() {
        return load("利率调整方式不能为空。", "AbstractBizResource_getRateAdjustStyleNotNull");
    }

    /** 放款保存：调息日为空 */
    public String getRateadjustDateNotNull() {
        return load("调息日不能为空。", "AbstractBizResource_getRateadjustDateNotNull");
    }

    /** 放款保存：浮动方向为空 */
    public String getRatesignNotNull() {
        // Raised only when float points are entered without a direction.
        return load("已录入浮动点数，浮动方向不能为空。", "AbstractBizResource_getRatesignNotNull");
    }

    /** 还款：付息时实付利息须大于0 */
    public String getRbActinterestError() {
        // Applies when the pay-interest option is ticked on the repayment.
        return load("勾选付息时，实付利息必须大于0。", "AbstractBizResource_getRbActinterestError");
    }

    /** 还款反审核：还款日不晚于结息日（fmt 1：日期） */
    public String getRbEndinstdateMinNew() {
        // One %s for the settlement date, which the caller formats as text.
        return load("还款日期必须晚于放款单的结息日期%s。", "AbstractBizResource_getRbEndinstdateMinNew");
    }

    /** 还款提交（警告）：最后一次还款未付息 */
    public String getRbLastRepayInst() {
        // Warning phrased as a question, since a nonzero rate suggests interest is still due.
        return load("本次为最后一次还款，放款单利率不为0，请确认是否付息。", "AbstractBizResource_getRbLastRepayInst");
    }

    /** 还款：还款日早于上次付息日（fmt 1：日期） */
    public String getRbPayinterestDateMin() {
        return load("还款日期不能早于上次付息日期%s。", "AbstractBizResource_getRbPayinterestDateMin");
    }

    /** 还款：还款日不晚于放款日 */
    public String getRbRepaydateMin() {
        return load("还款日期必须晚于放款日期。", "AbstractBizResource_getRbRepaydateMin");
    }

    /** 还款反审核/反确认：期初单据 */
    public String getRbUnauditContractinit() {
        // Repayment counterpart of getIbUnauditContractinit.
        return load("期初还款单不能反审核或反确认。", "AbstractBizResource_getRbUnauditContractinit");
    }

    /** 放款保存（浮动利率）：基准利率为空 */
    public String getReferenceRateNotNull() {
        // Needed only for loans on a floating rate.
        return load("基准利率不能为空。", "AbstractBizResource_getReferenceRateNotNull");
    }

    /** 还款反审核：内部金融来源 */
    public String getRepayBillGenTypeMsg() {
        return load("该还款单来源于内部金融，请在内部金融中反审核。", "AbstractBizResource_getRepayBillGenTypeMsg");
    }

    /** 还款：还款日晚于最后还款日（fmt 1：放款单及日期） */
    public String getRepaydateCompare() {
        // The single %s carries both the loan bill and the date, so the caller builds that
        // combined string first.
        return load("还款日期不能晚于放款单的最后还款日期：%s。", "AbstractBizResource_getRepaydateCompare");
    }

    /** 放款保存（SOFR）：调息日晚于起息日 */
    public String getSofrLoanRateadjustDateRange() {
        // Uses a different bound from getLoanRateadjustDateRange: SOFR compares with the value
        // date rather than maturity.
        return load("SOFR利率的调息日不能晚于起息日。", "AbstractBizResource_getSofrLoanRateadjustDateRange");
    }

    /** 分期计划必填 */
    public String getStagePlanNotNull() {
        return load("分期计划不能为空。", "AbstractBizResource_getStagePlanNotNull");
    }

    /** 合同提交（同步提款）：到期日早于起息日 */
    public String getStartInstDateLessThanEndDate() {
        // Compares maturity with the value date for a synchronous draw.
        return load("到期日不能早于起息日。", "AbstractBizResource_getStartInstDateLessThanEndDate");
    }

    /** 保证金还款：抵扣金额大于还款金额 */
    public String getSuretyRepayAmtLessAndEqualsRepayAmt() {
        return load("保证金抵扣金额不能大于还款金额。", "AbstractBizResource_getSuretyRepayAmtLessAndEqualsRepayAmt");
    }

    /** 反确认：集团外数据 */
    public String getUnConfirmOutGroupData() {
        return load("集团外的单据不能反确认。", "AbstractBizResource_getUnConfirmOutGroupData");
    }

    /** 反确认：同源数据 */
    public String getUnConfirmSameSourceData() {
        // Directs the user to the source bill instead.
        return load("同源单据不能在此反确认，请在来源单据中操作。", "AbstractBizResource_getUnConfirmSameSourceData");
    }

    /** 反审核：确认状态不是待确认 */
    public String getUnauditConfirmStatus() {
        // Paired with getConfirmStatusError, which guards the opposite step of unconfirming.
        return load("确认状态须为待确认，才能反审核。", "AbstractBizResource_getUnauditConfirmStatus");
    }
}
