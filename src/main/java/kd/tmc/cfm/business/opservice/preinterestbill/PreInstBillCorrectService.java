/*
 * Applies a correction chosen by the "confirmtype" operation variable to pre-interest bills, using
 * a JSON map from bill id to amount. process reloads the bills, then either adds the amount to
 * each bill's "nowriteoffamt" (supplementary interest) or subtracts it and sets a write-off status
 * (write-off). It then saves the originals. Each adjusted bill is copied by clonePreIntBill and
 * stamped with the amount and operation type. batchSave strips the copies' links to the batch
 * pre-interest entity, saves them, and records a relation from each original to its copy.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cfm.common.enums.ConfirmStatusEnum;
import kd.tmc.cfm.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cfm.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 确认计息阶段产生的预提利息单
 **/
public class PreInstBillCorrectService extends AbstractTmcBizOppService{

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //1.获取当前操作类型
        String confirmType = getOperationVariable().get("confirmtype");
        String dataStr = getOperationVariable().get("param_preintbillids");
        // The map is null when the variable is blank. Its values are later read through
        // String.valueOf, so both numbers and numeric strings become valid BigDecimal input.
        Map dataMap = EmptyUtil.isNoEmpty(dataStr) ? JSON.parseObject(dataStr, new TypeReference<Map<Long, Object>>(){}) : null;
        // Nothing is loaded or saved when either the type or the amount map is missing or empty.
        if (EmptyUtil.isEmpty(confirmType) || CollectionUtils.isEmpty(dataMap)){
            return;
        }
        // The bills are reloaded in full using the first entity's type, so every field read or
        // cloned later is present. This needs a non-empty array whose entities all share that
        // type.
        Object[] ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataEntities[0].getDynamicObjectType().getName());
        dataEntities = TmcDataServiceHelper.load(ids, dataEntityType);
        // If confirmtype matches neither operation, no branch runs, but the reloaded bills are
        // still passed to update.
        if (PreIntOperateTypeEnum.isSupInt(confirmType)){
            //补提
            doSupInt(dataEntities,dataMap);
        }else if (PreIntOperateTypeEnum.isWriteOffInt(confirmType)){
            //冲销
            doWriteOff(dataEntities,dataMap);
        }
        //2.更新预提利息单的冲销状态
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * @Description: 冲销
     */
    private void doWriteOff(DynamicObject[] preIntBills, Map dataMap){
        List<DynamicObject> newPreIntBills = new ArrayList<>(preIntBills.length);
        for (DynamicObject preIntBill : preIntBills){
            // A bill with no entry in the map gets "0" and is skipped on the next check, so it is
            // neither changed nor copied.
            String writeOffAmtStr = Optional.ofNullable(dataMap.get(preIntBill.getPkValue())).map(String::valueOf).orElse("0");
            BigDecimal writeOffAmt = new BigDecimal(writeOffAmtStr);
            if (EmptyUtil.isEmpty(writeOffAmt)){
                continue;
            }
            BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
            // Example: nowriteoffamt 100 with a write-off of 30 leaves 70, which is above zero, so
            // the status is PART_WRITEOFF. A write-off of 100 or more leaves zero or less and
            // gives WRITEOFF.
            BigDecimal newNoWriteOffAmt = noWriteOffAmt.subtract(writeOffAmt);
            preIntBill.set("nowriteoffamt", newNoWriteOffAmt);
            String writeOffStatus = newNoWriteOffAmt.compareTo(BigDecimal.ZERO) > 0 ? WriteOffStatusEnum.PART_WRITEOFF.getValue() : WriteOffStatusEnum.WRITEOFF.getValue();
            preIntBill.set("writeoffstatus", writeOffStatus);
            // The copy is made after the original is updated, so it carries the reduced
            // nowriteoffamt and the new status, until clonePreIntBill overrides the status.
            DynamicObject newPreInt = clonePreIntBill(preIntBill);
            newPreInt.set("writeoffamt", writeOffAmt);
            newPreInt.set("operatetype", PreIntOperateTypeEnum.WRITEOFFINT.getValue());
            newPreIntBills.add(newPreInt);
        }
        // 3. 批量保存录入冲销预提单据
        batchSave(newPreIntBills);
    }

    /**
     * @Description: 补提
     */
    private void doSupInt(DynamicObject[] preIntBills, Map dataMap){
        List<DynamicObject> newPreIntBills = new ArrayList<>(preIntBills.length);
        for (DynamicObject preIntBill : preIntBills){
            String supIntAmtStr = Optional.ofNullable(dataMap.get(preIntBill.getPkValue())).map(String::valueOf).orElse("0");
            BigDecimal supIntAmt = new BigDecimal(supIntAmtStr);
            if (EmptyUtil.isEmpty(supIntAmt)){
                continue;
            }
            BigDecimal noWriteOffAmt = preIntBill.getBigDecimal("nowriteoffamt");
            // Example: 100 plus a supplement of 20 gives 120. The original's write-off status is
            // left as it was.
            preIntBill.set("nowriteoffamt",noWriteOffAmt.add(supIntAmt));
            DynamicObject newPreInt = clonePreIntBill(preIntBill);
            newPreInt.set("supintamt",supIntAmt);
            newPreInt.set("operatetype",PreIntOperateTypeEnum.SUPINT.getValue());
            newPreIntBills.add(newPreInt);
        }
        //3.批量保存录入补提预提单据
        batchSave(newPreIntBills);
    }

    /**
     * Copies a bill and turns the copy into a new, audited, confirmed record owned by the current
     * user at the current time. The copy points back to its source through writeoffpreintbillid.
     */
    private DynamicObject clonePreIntBill(DynamicObject preIntBill){
        DynamicObject newPreInt = TmcDataServiceHelper.clone(preIntBill);
        //单据状态
        newPreInt.set("billstatus",BillStatusEnum.AUDIT.getValue());
        // The bill number is cleared so the copy does not keep the original's number.
        newPreInt.set("billno",null);
        newPreInt.set("createtime",new Date());
        newPreInt.set("creator",RequestContext.get().getCurrUserId());
        //冲销标记，表示冲销标记
        newPreInt.set("writeoffstatus", WriteOffStatusEnum.WRITEOFF.getValue());
        //确认标记
        newPreInt.set("confirmstatus",ConfirmStatusEnum.YETCONFIRM.getValue());
        // batchSave reads this back as the source id when it links the original to the copy.
        newPreInt.set("writeoffpreintbillid",preIntBill.getPkValue());
        //是否生成凭证
        newPreInt.set("isvoucher",false);
        return newPreInt;
    }

    /**
     * @Description: 批量插入数据
     */
    private void batchSave(List<DynamicObject> newPreIntBills){
        if (EmptyUtil.isEmpty(newPreIntBills)){
            return;
        }
        // Stale batch links must be removed before saving, or they would be stored with the new
        // copies.
        removeBatchRelation(newPreIntBills);
        // The entity name comes from the first copy; every copy is cloned from the same loaded
        // type.
        String entityName = newPreIntBills.get(0).getDynamicObjectType().getName();
        TmcOperateServiceHelper.execOperate("save", entityName, newPreIntBills.toArray(new DynamicObject[0]), OperateOption.create());
        // The copies' ids are read after the save operation, so the relation uses the ids the save
        // assigned to these objects.
        List<Pair<Long, Long>> srcTarIds = newPreIntBills.stream().map(v -> Pair.of(v.getLong("writeoffpreintbillid"), v.getLong("id"))).collect(Collectors.toList());
        TmcBotpHelper.batchSaveRelation(entityName, entityName, srcTarIds);
    }

    /**
     * @Description: 去除生成关系
     */
    private void removeBatchRelation(List<DynamicObject> newPreIntBills) {
        long batchBillTableId = EntityMetadataCache.loadMainTableDefine("cfm_intbill_batch_pre").getTableId();
        for (DynamicObject newPreIntBill : newPreIntBills) {
            DynamicObjectCollection entry = newPreIntBill.getDynamicObjectCollection("billhead_lk");
            // Only link rows whose source table is the batch pre-interest bill are dropped; all
            // other link rows on the copy are kept.
            entry.removeIf(v -> v.getLong("billhead_lk_stableid") == batchBillTableId);
        }
    }
}
