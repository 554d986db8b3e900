/*
 * When pre-interest bills are deleted, undoes the automatic red write-off for each bill that
 * LoanBillHelper does not judge to be a correction bill. Before commit, it writes back the source
 * loan bills of those same bills using the PREINTEREST type. getSelector adds the source bill id,
 * status, period dates and operation type to the loaded fields.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @Description: 预提利息单删除逻辑
 **/
public class PreInterestBillDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("sourcebillid");
        ias.add("billstatus");
        ias.add("prestenddate");
        ias.add("prestartdate");
        ias.add("operatetype");
        return ias;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // An absent appid becomes an empty string rather than null before it is passed to the
        // helper.
        String currBillAppId = Optional.ofNullable(getOperationVariable().get("appid")).orElse("");
        for (DynamicObject preInstBill : dataEntities) {
            //本操作为冲销更正阶段的撤销或删除时，不去清除计息单和借款单的冲销数据
            if (!LoanBillHelper.isCorrectPreIntBill(preInstBill)){
                //撤销自动红冲
                LoanBillHelper.autoUnRedWriteOff(preInstBill, currBillAppId);
            }
        }
    }

    /*
     * 回写借款ids
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Correction bills are excluded here as in process. The set keeps each loan id once, even
        // when several deleted bills share a source loan.
        Set<Long> loanBillIds = Arrays.stream(dataEntities)
                .filter(d -> !LoanBillHelper.isCorrectPreIntBill(d))
                .map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        LoanWriteBackHelper.writeBack(new ArrayList<>(loanBillIds), LoanWBTypeEnum.PREINTEREST);
    }
}
