/* Stand-in of the TMC framework library (kd.tmc.fbp), which cannot be had: a small working replacement written from its callers. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.Query;
import kd.bos.stub.Ref;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;

/**
 * 担保使用。每条担保使用是表单 "gm_guaranteeuse" 的对象：债务单据 gsrcbillid / gsrcbilltype / gsrcbillno、
 * 担保合同 gcontract（引用 gm_guaranteecontract）、债务业务金额 gsrcbillbizamount、债务余额 gdebtbalance、
 * 担保金额 gamount、担保比例 gratio（%）、汇率 gexchrate、说明 gcomment、
 * 债权人类型 / 债权人 id / 债权人名称 gcreditortype / gcreditor / gcreditortext、
 * 债务人组织 gdebtorg（id）/ gdebtorgtext、债务币种 gdebtcurrency（id）、交易对手 gcparty、
 * 债务起止日 gdebtstartdate / gdebtenddate。
 * 保存一张债务单据的担保使用时，先删去它原有的担保使用。
 */
public class GuaranteeUseHelper {
    private static final String USE_FORM = "gm_guaranteeuse";
    private static final String CONTRACT_FORM = "gm_guaranteecontract";
    private static final String USE_FIELDS = "id,gsrcbillid,gsrcbilltype,gsrcbillno,gcontract,gsrcbillbizamount,"
            + "gdebtbalance,gamount,gratio,gexchrate,gcomment,gcreditortype,gcreditor,gcreditortext,gdebtorg,"
            + "gdebtorgtext,gdebtcurrency,gcparty,gdebtstartdate,gdebtenddate";

    /**
     * 银团单据各债权人的业务金额
     *
     * @return key：债权人类型（银团角色）+ 债权人（银行）id，value：份额金额；非银团单据为空表
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bill) {
        Map<String, BigDecimal> map = new HashMap<>(8);
        if (bill == null) {
            return map;
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("banksyndicate_entry")) {
            String bankRole = row.getString("e_bankrole");
            DynamicObject bank = row.getDynamicObject("e_bank");
            if (bankRole.isEmpty() || bank == null) {
                continue;
            }
            String key = bankRole + bank.getLong("id");
            map.put(key, map.getOrDefault(key, BigDecimal.ZERO).add(row.getBigDecimal("e_shareamount")));
        }
        return map;
    }

    /** 债务单据（合同、授信额度等）的担保使用记录，按保存顺序 */
    public static DynamicObjectCollection getGuaranteeUseBills(Set<Long> srcBillIds) {
        return Query.query(USE_FORM, USE_FIELDS, new QFilter[]{new QFilter("gsrcbillid", "in", srcBillIds)}, "id", 0);
    }

    public static DynamicObjectCollection getGuaranteeUseBills(long srcBillId) {
        return getGuaranteeUseBills(Collections.singleton(srcBillId));
    }

    /**
     * 按单据的担保分录 entry_gcontract 保存其担保使用
     *
     * @param bills       债务单据
     * @param entityNames 各单据记录的来源类型（少于单据数时，其余单据用最后一个）
     */
    public static void saveGuaranteeUse(DynamicObject[] bills, String[] entityNames) {
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String srcType = entityNames == null || entityNames.length == 0 ? bill.getDataEntityType().getName()
                    : entityNames[Math.min(i, entityNames.length - 1)];
            long srcBillId = bill.getLong("id");
            removeUses(srcBillId);
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
                long gContractId = row.getLong("gcontract");
                if (gContractId == 0L) {
                    continue;
                }
                DynamicObject use = new DynamicObject(USE_FORM);
                use.set("gsrcbillid", srcBillId);
                use.set("gsrcbilltype", srcType);
                use.set("gsrcbillno", bill.getString("billno"));
                use.set("gcontract", guaranteeContract(gContractId));
                use.set("gsrcbillbizamount", bill.getBigDecimal("amount"));
                use.set("gdebtbalance", bill.getBigDecimal("amount"));
                use.set("gamount", row.getBigDecimal("gamount"));
                use.set("gratio", row.getBigDecimal("gratio"));
                use.set("gexchrate", row.getBigDecimal("gexchrate"));
                use.set("gcomment", row.getString("gcomment"));
                use.set("gcreditortype", row.getString("gcreditortype"));
                use.set("gcreditor", row.getLong("gcreditor"));
                use.set("gcreditortext", row.getString("gcreditortext"));
                use.set("gdebtorg", org == null ? 0L : org.getLong("id"));
                use.set("gdebtorgtext", org == null ? "" : org.getString("name"));
                use.set("gdebtcurrency", currency == null ? 0L : currency.getLong("id"));
                use.set("gcparty", bill.getString("textcreditor"));
                use.set("gdebtstartdate", bill.getDate("bizdate"));
                Date endDate = bill.getDate("enddate");
                use.set("gdebtenddate", endDate != null ? endDate : bill.getDate("expiredate"));
                Store.put(use);
            }
        }
    }

    /** 保存担保使用：列表中出现的每张债务单据，其担保使用换成列表中的这些 */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> useBeans) {
        Map<Long, Boolean> cleared = new LinkedHashMap<>();
        for (GuaranteeUseBean bean : useBeans) {
            long srcBillId = bean.getSrcBillId() == null ? 0L : bean.getSrcBillId();
            if (cleared.put(srcBillId, Boolean.TRUE) == null) {
                removeUses(srcBillId);
            }
            DynamicObject use = new DynamicObject(USE_FORM);
            use.set("gsrcbillid", srcBillId);
            use.set("gsrcbilltype", bean.getSrcBillType());
            use.set("gsrcbillno", bean.getSrcBillNo());
            use.set("gcontract", bean.getgContractId() == null ? null : guaranteeContract(bean.getgContractId()));
            use.set("gsrcbillbizamount", bean.getBizAmount());
            use.set("gdebtbalance", bean.getBizAmount());
            use.set("gamount", bean.getgAmount());
            use.set("gratio", bean.getgRatio());
            use.set("gexchrate", bean.getExchrate());
            use.set("gcomment", bean.getComment());
            use.set("gcreditortype", bean.getgCreditorType());
            use.set("gcreditor", bean.getgCreditor() == null ? 0L : bean.getgCreditor());
            use.set("gcreditortext", bean.getgCreditorText());
            use.set("gdebtorg", bean.getDebtOrgId() == null ? 0L : bean.getDebtOrgId());
            use.set("gdebtorgtext", bean.getDebtOrgText());
            use.set("gdebtcurrency", bean.getDebtCurrencyId() == null ? 0L : bean.getDebtCurrencyId());
            use.set("gcparty", bean.getCparty());
            use.set("gdebtstartdate", bean.getDebtStartDate());
            use.set("gdebtenddate", bean.getDebtEndDate());
            Store.put(use);
        }
    }

    private static void removeUses(long srcBillId) {
        DeleteServiceHelper.delete(USE_FORM, new QFilter[]{new QFilter("gsrcbillid", "=", srcBillId)});
    }

    /** 担保合同的引用：库中有则用之，否则按 id 引用 */
    private static DynamicObject guaranteeContract(long id) {
        return Store.resolve(new Ref(CONTRACT_FORM, id));
    }
}
