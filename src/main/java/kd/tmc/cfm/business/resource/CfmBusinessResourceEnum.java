/*
 * Holds the message texts for financing validation failures. Each constant pairs its Chinese
 * default text with a resource key equal to the constant's own name. A caller picks a constant and
 * calls loadKDString with values for its %s slots, which are filled left to right. For example,
 * RepaymentBillSlValidator_0 takes the loan bill, the member bank, the repay amount and the
 * repayable amount, in that order. Passing them in another order puts each value into the wrong
 * place in the message.
 */
package kd.tmc.cfm.business.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 融资业务校验提示的多语言资源：常量名即资源 key，文本中的 %s 依次由 loadKDString 的参数填充。
 */
public enum CfmBusinessResourceEnum {
    /** 合同申请反审核：合同存在未完成的合同申请单 */
    ContractApplyUnAuditValidator_0("合同%s存在未完成的合同申请单，不能反审核。"),
    /** 租赁合同申请反审核：租赁合同存在未完成的申请单 */
    ContractApplyUnAuditValidator_3("租赁合同%s存在未完成的租赁合同申请单，不能反审核。"),
    /** 放款保存：同一合同下存在未确认的放款单 */
    ContractAutoDrawValidator_3("该合同存在未确认的%s：%s，请确认后再新增。"),
    /** 放款保存：同一合同下存在未处理完成的提款申请单 */
    ContractAutoDrawValidator_4("该合同存在未处理完成的提款申请单：%s，请处理后再新增。"),
    /** 还款提交：放款单存在未完成的变更申请 */
    ExtendBillSaveValidator_11("放款单存在未完成的变更申请单：%s，请先完成变更。"),
    /** 还款提交：放款单未审核或未确认 */
    ExtendBillSaveValidator_12("%s%s未审核或未确认，不能还款。"),
    /** 展期反审核：存在调整生效日不早于原到期日的利率调整单 */
    ExtendBillUnAuditValidator_02("存在调整生效日期不早于原到期日的已审核利率调整单，不能反审核。"),
    /** 展期反审核：存在付息日晚于原到期日的付息单 */
    ExtendBillUnAuditValidator_03("放款单%s存在付息日期晚于原到期日的付息单，不能反审核。"),
    /** 展期反审核：存在预提截止日晚于原到期日的批量预提单 */
    ExtendBillUnAuditValidator_04("放款单%s存在预提截止日晚于原到期日的预提单，不能反审核。"),
    /** 展期反审核：存在业务日期晚于原到期日的放款单 */
    ExtendBillUnAuditValidator_05("存在业务日期晚于原到期日的%s，不能反审核。"),
    /** 付息反审核/反确认：来源为内部金融的付息单须在内部金融操作 */
    InterestBillUnAuditValidator_0("该付息单来源于内部金融，请在内部金融中操作。"),
    /** 付息反审核：存在下游业务处理单 */
    InterestBillUnAuditValidator_1("付息单已生成业务处理单：%s，不能反审核。"),
    /** 付息反审核：预扣息付息单不能手工反审核 */
    InterestBillUnAuditValidator_2("预扣息生成的付息单不能手工反审核。"),
    /** 变更申请反审核：只能反审核最新的变更申请 */
    LoanBillApplyUnAuditValidator_1("放款单%s只能反审核最新的变更申请单。"),
    /** 变更申请反审核：存在其他在途变更申请 */
    LoanBillApplyUnAuditValidator_2("放款单%s存在其他未完成的变更申请单，不能反审核。"),
    /** 变更申请反审核：变更后已有还款单 */
    LoanBillApplyUnAuditValidator_3("放款单%s变更后已有还款单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有批量付息单 */
    LoanBillApplyUnAuditValidator_4("放款单%s变更后已有批量付息单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有付息单 */
    LoanBillApplyUnAuditValidator_5("放款单%s变更后已有付息单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有批量预提单 */
    LoanBillApplyUnAuditValidator_6("放款单%s变更后已有批量预提单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有预提单 */
    LoanBillApplyUnAuditValidator_7("放款单%s变更后已有预提单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有展期单 */
    LoanBillApplyUnAuditValidator_8("放款单%s变更后已有展期单%s，不能反审核。"),
    /** 变更申请反审核：变更后已有利率调整单 */
    LoanBillApplyUnAuditValidator_9("放款单%s变更后已有利率调整单%s，不能反审核。"),
    /** 放款提交（银团）：份额金额合计须等于提款金额 */
    LoanBillSubmitValidator_1("银团信息的份额金额合计须等于%s。"),
    /** 放款提交（银团）：份额金额不能大于合同金额 */
    LoanBillSubmitValidator_2("银团信息第%s行：份额金额不能大于该银行的合同金额。"),
    /** 放款提交（银团）：份额金额不能大于该银行未提款金额 */
    LoanBillSubmitValidator_3("银团信息第%s行：份额金额不能大于该银行的未提款金额%s。"),
    /** 利率调整反审核：之后还有利率调整单 */
    RateAdjustBillUnAuditValidator_1("%s%s存在之后的利率调整单，请先反审核之后的利率调整单。"),
    /** 利率调整反审核：之后还有展期单 */
    RateAdjustBillUnAuditValidator_2("%s%s存在之后的展期单，不能反审核。"),
    /** 利率调整反审核：调息日后已付息 */
    RateAdjustBillUnAuditValidator_3("%s%s在调息日之后已付息，不能反审核。"),
    /** 银团还款：成员行还款金额大于可还金额 */
    RepaymentBillSlValidator_0("放款单%s的银团成员%s还款金额%s大于可还金额%s。"),
    /** 银团还款：成员行还款金额合计不等于还款金额 */
    RepaymentBillSlValidator_1("放款单%s的银团成员还款金额合计%s不等于还款金额%s。"),
    /** 银团还款：成员行付息金额合计不等于实付利息 */
    RepaymentBillSlValidator_2("放款单%s的银团成员付息金额合计%s不等于实付利息%s。"),
    /** 银团还款：银团行所属放款单不在还款明细中 */
    RepaymentBillSlValidator_3("银团还款信息中的放款单%s不在还款明细中。"),
    /** 银团还款：成员行无放款金额却有还款或利息 */
    RepaymentBillSlValidator_4("放款单%s的银团成员%s没有放款金额，不能录入还款金额或利息。"),
    /** 还款提交：累计还款金额大于可还金额 */
    RepaymentBillSubmitValidator_0("还款单%s的累计还款金额大于可还金额%s。"),
    /** 还款反审核：还款日期早于放款单最后还款日期 */
    RepaymentBillUnAuditValidator_2("还款日期早于放款单的最后还款日期，不能反审核。"),
    /** 放款反审核：放款单已被其他单据引用 */
    loanBillUnAuditValidator_0("放款单已被单据%s引用，请先取消引用再反审核。");

    /**
     * Project name sent with every lookup. Together with name(), it decides where the translated
     * text is found, so changing this value changes which translations are used.
     */
    private static final String PROJECT = "tmc-cfm-business";

    /** 中文默认文本 */
    private final String text;

    /**
     * Stores only the default text. The key comes from name(), so the exact spelling of each
     * constant is part of the lookup, including the lower-case start of
     * loanBillUnAuditValidator_0.
     */
    CfmBusinessResourceEnum(String text) {
        this.text = text;
    }

    /**
     * 取本地化文本，并以参数依次填充其中的 %s
     */
    public String loadKDString(Object... args) {
        // Passes the default text, name() as the key, PROJECT and the arguments to ResManager
        // unchanged. In ExtendBillSaveValidator_12 the two %s slots sit side by side, so the two
        // values it takes, such as a bill type name and a bill number, come out joined with no
        // separator.
        return ResManager.loadKDString(text, name(), PROJECT, args);
    }
}
