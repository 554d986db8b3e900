/*
 * Recalculates how much of each source loan bill is in use and saves the result. The sources are
 * those named in the unifyloanfrom_entry rows of passed bills flagged isunifyloanreturn. For each
 * source, it loads every loan bill that references it and overlays the passed bills, so their
 * in-memory state replaces the stored copies. It then sums e_useamt over audited, flagged bills
 * that have a draw type.
 */
package kd.tmc.cfm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 归还统借：放款单审核确认后，刷新其“统借来源”分录所指统借放款单上被使用的金额（unifyuseamt）
 */
public class UnifyLoanRepayHelper {

    private static final String LOAN_ENTITY = "cfm_loanbill";

    private UnifyLoanRepayHelper() {
    }

    public static void updateRelateLoanUnify(DynamicObject[] loanBills) {
        Map<Long, DynamicObject> passed = new HashMap<>();
        Set<Long> sourceIds = new LinkedHashSet<>();
        for (DynamicObject loanBill : loanBills) {
            if (!loanBill.getBoolean("isunifyloanreturn")) {
                continue;
            }
            passed.put(loanBill.getLong("id"), loanBill);
            for (DynamicObject row : loanBill.getDynamicObjectCollection("unifyloanfrom_entry")) {
                long sourceId = row.getLong("e_loanbillid");
                // A zero source id is skipped. The LinkedHashSet keeps first-seen order without
                // duplicates.
                if (sourceId != 0L) {
                    sourceIds.add(sourceId);
                }
            }
        }
        List<DynamicObject> changed = new ArrayList<>(sourceIds.size());
        // Sources are loaded in one batch, and ids that did not load are skipped below.
        Map<Long, DynamicObject> sourceLoans = TmcDataServiceHelper.loadDataAndMapById(LOAN_ENTITY, sourceIds);
        for (Long sourceId : sourceIds) {
            DynamicObject sourceLoan = sourceLoans.get(sourceId);
            if (sourceLoan == null) {
                continue;
            }
            Map<Long, DynamicObject> users = new HashMap<>();
            for (DynamicObject user : TmcDataServiceHelper.load(LOAN_ENTITY,
                    "id,billstatus,drawtype,isunifyloanreturn,unifyloanfrom_entry",
                    new QFilter("unifyloanfrom_entry.e_loanbillid", "=", sourceId).toArray())) {
                users.put(user.getLong("id"), user);
            }
            // Overlaying after loading lets passed bills replace stored copies with the same id.
            // Passed bills that do not reference this source add nothing, because their rows are
            // filtered by id below.
            users.putAll(passed);
            BigDecimal useAmt = BigDecimal.ZERO;
            for (DynamicObject user : users.values()) {
                if (!user.getBoolean("isunifyloanreturn")
                        || !BillStatusEnum.AUDIT.getValue().equals(user.getString("billstatus"))
                        || EmptyUtil.isEmpty(user.getString("drawtype"))) {
                    continue;
                }
                for (DynamicObject row : user.getDynamicObjectCollection("unifyloanfrom_entry")) {
                    // A bill can reference the same source in several rows, and each row's
                    // e_useamt is added. A source with no qualifying user ends at zero.
                    if (row.getLong("e_loanbillid") == sourceId) {
                        useAmt = useAmt.add(row.getBigDecimal("e_useamt"));
                    }
                }
            }
            // Every loaded source is collected, including one whose total did not change, and all
            // are saved in one call.
            sourceLoan.set("unifyuseamt", useAmt);
            changed.add(sourceLoan);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
