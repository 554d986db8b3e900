/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.model.guaranteeuse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 担保占用参数：债务单据占用一份担保合同，交给 GuaranteeUseHelper.saveGuaranteeUse 记录
 */
public class GuaranteeUseBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 债务单据 id / 实体 / 编号 */
    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    /** 担保合同 */
    private Long gContractId;
    /** 债务业务金额 */
    private BigDecimal bizAmount;
    /** 备注 */
    private String comment;
    /** 担保金额、担保比例（%）、汇率 */
    private BigDecimal gAmount;
    private BigDecimal gRatio;
    private BigDecimal exchrate;
    /** 担保债权人类型、债权人、债权人名称 */
    private String gCreditorType;
    private Long gCreditor;
    private String gCreditorText;
    /** 债务人组织、名称、币种 */
    private Long debtOrgId;
    private String debtOrgText;
    private Long debtCurrencyId;
    /** 交易对手 */
    private String cparty;
    /** 债务起止日期 */
    private Date debtStartDate;
    private Date debtEndDate;

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getSrcBillNo() {
        return srcBillNo;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public Long getgContractId() {
        return gContractId;
    }

    public void setgContractId(Long gContractId) {
        this.gContractId = gContractId;
    }

    public BigDecimal getBizAmount() {
        return bizAmount;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public BigDecimal getgAmount() {
        return gAmount;
    }

    public void setgAmount(BigDecimal gAmount) {
        this.gAmount = gAmount;
    }

    public BigDecimal getgRatio() {
        return gRatio;
    }

    public void setgRatio(BigDecimal gRatio) {
        this.gRatio = gRatio;
    }

    public BigDecimal getExchrate() {
        return exchrate;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public String getgCreditorType() {
        return gCreditorType;
    }

    public void setgCreditorType(String gCreditorType) {
        this.gCreditorType = gCreditorType;
    }

    public Long getgCreditor() {
        return gCreditor;
    }

    public void setgCreditor(Long gCreditor) {
        this.gCreditor = gCreditor;
    }

    public String getgCreditorText() {
        return gCreditorText;
    }

    public void setgCreditorText(String gCreditorText) {
        this.gCreditorText = gCreditorText;
    }

    public Long getDebtOrgId() {
        return debtOrgId;
    }

    public void setDebtOrgId(Long debtOrgId) {
        this.debtOrgId = debtOrgId;
    }

    public String getDebtOrgText() {
        return debtOrgText;
    }

    public void setDebtOrgText(String debtOrgText) {
        this.debtOrgText = debtOrgText;
    }

    public Long getDebtCurrencyId() {
        return debtCurrencyId;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public String getCparty() {
        return cparty;
    }

    public void setCparty(String cparty) {
        this.cparty = cparty;
    }

    public Date getDebtStartDate() {
        return debtStartDate;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public Date getDebtEndDate() {
        return debtEndDate;
    }

    public void setDebtEndDate(Date debtEndDate) {
        this.debtEndDate = debtEndDate;
    }
}
