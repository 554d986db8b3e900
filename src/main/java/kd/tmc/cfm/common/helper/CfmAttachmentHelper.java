/*
 * Copies attachment records from the apply bills that a bill references onto the bill itself. For
 * each saved bill it gathers the bos_attachment rows of every referenced apply bill, skips any
 * whose url and name pair already exists on the bill or was already copied in this pass, and
 * builds new rows pointing at the bill. All new rows from all bills are saved in one batch at the
 * end.
 */
package kd.tmc.cfm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 单据附件：附件为表单 bos_attachment 的记录（billtype 单据实体、interid 单据 id）。
 * 提交、审核、确认时把单据所依据的申请单（提款申请、还款申请）的附件同步到单据上。
 */
public class CfmAttachmentHelper {

    private static final String ATTACHMENT = "bos_attachment";
    /** 单据上指向其申请单的字段 */
    private static final String[] APPLY_FIELDS = {"drawapplybill", "repayapplyf7"};
    private static final String[] ATTACHMENT_FIELDS = {"name", "url", "size", "type", "description"};

    private CfmAttachmentHelper() {
    }

    public static void dealAttachment(DynamicObject[] bills) {
        List<DynamicObject> newAttachments = new ArrayList<>();
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            // Unsaved bills (id 0) have no interid to attach to, so they are skipped.
            if (billId == 0L) {
                continue;
            }
            String billType = bill.getDataEntityType().getName();
            List<DynamicObject> sources = new ArrayList<>();
            for (String field : APPLY_FIELDS) {
                // A bill type lacking one of the apply fields contributes nothing from it; both
                // fields are read when present.
                if (!bill.containsProperty(field)) {
                    continue;
                }
                DynamicObject apply = bill.getDynamicObject(field);
                // Empty references and apply bills with id 0 are ignored.
                if (apply != null && apply.getLong("id") != 0L) {
                    sources.addAll(loadAttachments(apply.getDataEntityType().getName(), apply.getLong("id")));
                }
            }
            // Without source attachments the bill's own attachments are not even loaded.
            if (sources.isEmpty()) {
                continue;
            }
            Set<String> existing = new HashSet<>();
            for (DynamicObject attachment : loadAttachments(billType, billId)) {
                // Duplicates are detected on url plus name only; size, type and description are
                // not compared.
                existing.add(attachment.getString("url") + "|" + attachment.getString("name"));
            }
            for (DynamicObject source : sources) {
                String key = source.getString("url") + "|" + source.getString("name");
                // Set.add returns false for a key already seen, so a file already on the bill, or
                // present on both apply bills, is copied at most once.
                if (!existing.add(key)) {
                    continue;
                }
                DynamicObject attachment = TmcDataServiceHelper.newDynamicObject(ATTACHMENT);
                attachment.set("billtype", billType);
                attachment.set("interid", billId);
                // Only the five listed fields are copied from the source row; billtype and interid
                // point the copy at the target bill.
                for (String field : ATTACHMENT_FIELDS) {
                    attachment.set(field, source.get(field));
                }
                newAttachments.add(attachment);
            }
        }
        // One save covers all bills; nothing is written when no new attachment was found.
        if (!newAttachments.isEmpty()) {
            SaveServiceHelper.save(newAttachments.toArray(new DynamicObject[0]));
        }
    }

    private static List<DynamicObject> loadAttachments(String billType, long billId) {
        // Attachments are matched by entity name plus bill id, the same pair written into new
        // rows.
        QFilter filter = new QFilter("billtype", "=", billType).and(new QFilter("interid", "=", billId));
        DynamicObject[] rows = TmcDataServiceHelper.load(ATTACHMENT, "id,billtype,interid,name,url,size,type,description",
                filter.toArray());
        List<DynamicObject> list = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            list.add(row);
        }
        return list;
    }
}
