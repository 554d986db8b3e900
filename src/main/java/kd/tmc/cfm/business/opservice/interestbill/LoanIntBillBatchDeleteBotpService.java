/*
 * On delete of batch interest documents, removes the relation records that link each entry's loan
 * bill to the document. process is empty, and the work happens in beforeCommit through
 * deleteUpperBotp. getBotpPair builds the relation's entity pair from biztype, loantype and
 * datasource, with the document's own entity on one side.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LoanIntBillBatchDeleteBotpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("loanbillid");
        selector.add("status");
        selector.add("intbillid");
        selector.add("biztype");
        selector.add("loantype");
        selector.add("datasource");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        this.deleteUpperBotp(dataEntities);
    }


    private void deleteUpperBotp(DynamicObject[] dataEntities){
        for (DynamicObject data : dataEntities) {
            // getBotpPair returns null when loantype is empty. Documents like that, and documents
            // without entries, are skipped.
            Pair<String, String> botpPair = this.getBotpPair(data, "upper");
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entry");
            if (EmptyUtil.isEmpty(entries) || botpPair == null ) {
                continue;
            }
            for (DynamicObject entry : entries) {
                long srcBillId = entry.getLong("loanbillid");
                // Entries whose loan bill id EmptyUtil treats as empty are skipped, so only real
                // source bills have relations removed.
                if (!EmptyUtil.isNoEmpty(srcBillId)) {
                    continue;
                }
                // For an upper pair the right side is this document's own entity name. The
                // relation is identified by that name, the loan bill id and the document id, and
                // the left side is not used here.
                TmcBotpHelper.deleteRation(botpPair.getRight(), srcBillId, data.getLong("id"));
            }
        }
    }

    /**
     * 获取botp
     *
     * @param relateType upper取上游关系,否则取下游关系
     */
    public Pair<String, String> getBotpPair(DynamicObject data, String relateType) {
        String entityName = data.getDynamicObjectType().getName();
        String bizType = data.getString("biztype");
        String loanType = data.getString("loantype");
        if (EmptyUtil.isEmpty(loanType)) {
            return null;
        }
        String dataSource = data.getString("datasource");
        Pair<String, String> botpPair;
        // biztype "loan" takes the batch pair for the datasource. Any other biztype takes the
        // pre-interest pair keyed by loantype and datasource.
        if (StringUtils.equals(bizType, "loan")) {
            botpPair = BatchIntBillHelper.getBatchIntBotpPair(dataSource);
        } else {
            botpPair = BatchIntBillHelper.getPreIntBotpPair(loanType, dataSource);
        }
        // For "upper" this returns the helper's left entity as source with this document's entity
        // as target. Any other relateType returns this entity as source with the helper's right
        // entity as target.
        if (StringUtils.equals(relateType, "upper")) {
            return Pair.of(botpPair.getLeft(), entityName);
        } else {
            return Pair.of(entityName, botpPair.getRight());
        }
    }
}
