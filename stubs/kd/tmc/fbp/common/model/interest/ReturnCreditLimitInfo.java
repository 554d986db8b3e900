/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 授信额度归还参数：业务单据（放款单等）因还款单归还占用的授信额度，
 * 交给 CreditLimitServiceHelper.(batch)ReturnCreditLimit / cancelReturnCreditLimit
 */
public class ReturnCreditLimitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 占用额度的单据 id（放款单等） */
    private Long id;
    /** 占用额度的单据实体 */
    private String entityName;
    /** 发起归还的业务单据 id（还款单、合同等） */
    private Long bizBillId;
    /** 归还单据 id（还款单等） */
    private Long returnBillId;
    /** 发起归还的业务单据实体 */
    private String preEntityName;
    /** 是否预占 */
    private boolean preOccupy;
    /** 是否最后一次归还 */
    private boolean last;
    /** 归还金额 */
    private BigDecimal returnAmt;
    /** 按分录（银团行）的归还金额 */
    private Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>();
    /** 归还时间 */
    private Date returnTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap != null ? entryReturnAmtMap : new HashMap<>();
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }
}
