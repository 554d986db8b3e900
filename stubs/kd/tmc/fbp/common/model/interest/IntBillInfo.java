/* Stand-in of the Kingdee TMC framework library (kd.tmc.fbp), which cannot be had: written from its callers. */
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 利息计算结果：计息起止日期、付息日、利息合计与各区间明细。
 * 批量利息单把它序列化为 JSON（intdetail_tag），下推时再按本类读回。
 */
public class IntBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date beginDate;
    private Date endDate;
    /** 付息日 */
    private Date bizDate;
    /** 利息合计 */
    private BigDecimal amount;
    /** 计息明细 */
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillDetailInfo> details) {
        this.details = details != null ? details : new ArrayList<>();
    }
}
