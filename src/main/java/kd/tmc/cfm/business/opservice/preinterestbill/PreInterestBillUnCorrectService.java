/*
 * Undoes write-off and supplementary correction bills. It first restores the unwritten-off amount
 * and write-off status of each original pre-interest bill that writeoffpreintbillid points to,
 * then deletes the correction bills. The update runs while the correction bills still exist, so
 * getActPreInstAmt must leave out the supplementary bills being undone. setWriteOffStatus derives
 * the status from the restored amount, the original amount and the supplements that remain.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.cfm.common.helper.LoanBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 预提利息单的取消冲销或补提逻辑
 **/
public class PreInterestBillUnCorrectService extends AbstractTmcBizOppService{

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffpreintbillid");
        selector.add("operatetype");
        selector.add("supintamt");
        selector.add("writeoffamt");
        selector.add("contractbillno");
        selector.add("sourcebillid");
        selector.add("billstatus");
        selector.add("prestenddate");
        selector.add("prestartdate");
        selector.add("loanbillno");
        selector.add("loantype");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //1.找到原预提、计息，更新其未冲销金额
        //更新其未冲销金额
        updateCorrectedPreInstBills(dataEntities);
        //删除生成的冲销更正预提、计息
        deleteCorrectPreInstBills(dataEntities);
    }

    /**
     * @Description: 更新被冲销更正的预提利息单
     */
    private void updateCorrectedPreInstBills(DynamicObject[] dataEntities){
        // There is one id per correction bill with no deduplication, so the array is empty only
        // when no bills were passed.
        Object[] ids = Arrays.stream(dataEntities).map(v -> v.get("writeoffpreintbillid")).toArray();
        if (EmptyUtil.isEmpty(ids)){
            return;
        }
        String entityName = dataEntities[0].getDynamicObjectType().getName();
        DynamicObject[] correctPreInstBills = TmcDataServiceHelper.load(entityName
                , "id,actpreinstamt,writeoffamt,writeoffstatus,nowriteoffamt", new QFilter[]{
                        new QFilter("id","in",ids)});
        //找到被冲销更正的预提利息单
        Map<Object, DynamicObject> dataMap = Arrays.stream(correctPreInstBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        //记录补提单据id
        List<Object> supIntIds = new ArrayList<>();
        for(DynamicObject preIntBill : dataEntities){
            // Correction bills that point at one original share one loaded object, so their
            // adjustments accumulate on it.
            DynamicObject correctPreInstBill = dataMap.get(preIntBill.get("writeoffpreintbillid"));
            //这里可能直接被删除了
            if(EmptyUtil.isEmpty(correctPreInstBill)) {
                // An original that is already deleted is not in the map and is skipped.
                continue;
            }
            //根据原冲销补提类型，重新修改其未冲销金额
            String operateType = preIntBill.getString("operatetype");
            BigDecimal noWriteOffAmt;
            BigDecimal oldNoWriteOffAmt = correctPreInstBill.getBigDecimal("nowriteoffamt");
            // Undoing a supplement takes back the amount it added; undoing a write-off returns
            // what it wrote off, e.g. nowriteoffamt 70 plus writeoffamt 30 gives 100.
            if (PreIntOperateTypeEnum.isSupInt(operateType)){
                //需要减去之前添加的补提部分
                noWriteOffAmt = oldNoWriteOffAmt.subtract(preIntBill.getBigDecimal("supintamt"));
                // The id is recorded so that getActPreInstAmt, which still finds this bill in
                // storage, leaves its amount out.
                supIntIds.add(preIntBill.getPkValue());
            }else {
                //需要加上之前冲销的部分
                noWriteOffAmt = oldNoWriteOffAmt.add(preIntBill.getBigDecimal("writeoffamt"));
            }
            correctPreInstBill.set("nowriteoffamt",noWriteOffAmt);
            // supIntIds grows through the loop, so later originals also exclude supplements undone
            // earlier in this batch.
            setWriteOffStatus(correctPreInstBill, supIntIds);
        }
        if (EmptyUtil.isNoEmpty(correctPreInstBills)){
            // A single update saves every loaded original after all adjustments are applied.
            SaveServiceHelper.update(correctPreInstBills);
        }
    }

    private void deleteCorrectPreInstBills(DynamicObject[] dataEntities){
        // Each bill is set back to saved status before the delete runs. The entity name comes from
        // the first bill, so the array must be non-empty and hold one entity type.
        Arrays.stream(dataEntities).forEach(v -> v.set("billstatus",BillStatusEnum.SAVE.getValue()));
        String entityName = dataEntities[0].getDynamicObjectType().getName();
        TmcOperateServiceHelper.execOperate("delete", entityName, dataEntities, OperateOption.create());
    }

    /**
     * @Description: 获取预提被补提或冲销之后的财务冲销状态
     */
    private void setWriteOffStatus(DynamicObject correctPreInstBill, List<Object> supIntIds){
        BigDecimal noWriteOffAmt = correctPreInstBill.getBigDecimal("nowriteoffamt");
        //预提利息金额
        BigDecimal actPreInstAmt = correctPreInstBill.getBigDecimal("actpreinstamt");
        String writeOffStatus;
        //全额补提或者 全额冲销 这里为 已冲销
        if (noWriteOffAmt.compareTo(BigDecimal.ZERO) <= 0){
            writeOffStatus = WriteOffStatusEnum.WRITEOFF.getValue();
        }else if (noWriteOffAmt.compareTo(actPreInstAmt) < 0){
            //说明有部分冲销或者补提
            writeOffStatus = WriteOffStatusEnum.PART_WRITEOFF.getValue();
        }else {
            // Once the amount reaches the original amount, the remaining supplements are added in:
            // actpreinstamt 100 plus a 20 supplement gives 120, so 110 is partly written off and
            // 120 is not written off.
            actPreInstAmt = getActPreInstAmt(correctPreInstBill, supIntIds);
            writeOffStatus = noWriteOffAmt.compareTo(actPreInstAmt) < 0 ? WriteOffStatusEnum.PART_WRITEOFF.getValue() : WriteOffStatusEnum.NO_WRITEOFF.getValue();
        }
        correctPreInstBill.set("writeoffstatus", writeOffStatus);
    }

    /**
     * @Description: 获取当前预提利息的金额
     */
    private BigDecimal getActPreInstAmt(DynamicObject correctPreInstBill, List<Object> supIntIds) {
        //预提利息金额
        BigDecimal actPreInstAmt = correctPreInstBill.getBigDecimal("actpreinstamt");
        //这里需要把补提金额加入进去
        //获取当前预提利息单的所有补提单据
        DynamicObject[] supIntBills = LoanBillHelper.getCorrectBills(correctPreInstBill.getPkValue(), PreIntOperateTypeEnum.SUPINT.getValue());
        //获取所有的补提金额
        if (EmptyUtil.isNoEmpty(supIntBills)){
            //加上之前的补提金额
            BigDecimal totalSupInt = Arrays.stream(supIntBills).filter(v -> !supIntIds.contains(v.getPkValue())).map(v -> v.getBigDecimal("supintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            actPreInstAmt = actPreInstAmt.add(totalSupInt);
        }
        return actPreInstAmt;
    }
}
