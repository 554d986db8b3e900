/*
 * Plain serializable holder for one repayment plan row. Its getters and setters do no checks, so
 * any field may be null.
 */
package kd.tmc.cfm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 还款计划行：预计还款日、计划还本金额、说明
 */
public class RepayPlanBean implements Serializable {
    /**
     * Fixed version id for Java serialization. Keep it when adding fields, so rows stored earlier
     * still deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 预计还款日 */
    private Date exrepaymentdate;
    /** 计划还本金额 */
    private BigDecimal exdrawamount;
    /** 说明 */
    private String repaymentdesc;

    /**
     * Lets code create an empty row first and fill it through the setters.
     */
    public RepayPlanBean() {
    }

    public Date getExrepaymentdate() {
        return exrepaymentdate;
    }

    public void setExrepaymentdate(Date exrepaymentdate) {
        this.exrepaymentdate = exrepaymentdate;
    }

    public BigDecimal getExdrawamount() {
        return exdrawamount;
    }

    public void setExdrawamount(BigDecimal exdrawamount) {
        this.exdrawamount = exdrawamount;
    }

    public String getRepaymentdesc() {
        return repaymentdesc;
    }

    public void setRepaymentdesc(String repaymentdesc) {
        this.repaymentdesc = repaymentdesc;
    }
}
