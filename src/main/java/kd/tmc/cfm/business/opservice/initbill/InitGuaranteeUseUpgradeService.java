/*
 * Works as an upgrade step that fills creditor type, creditor, creditor name, guarantee ratio and
 * guarantee amount on initial-bill guarantee entries in t_cfm_initbill_gmentry whose creditor type
 * and creditor are still blank. beforeExecuteSqlWithResult runs dataUpgradeLoanInit in a new
 * transaction and rolls it back if anything throws. dataUpgradeLoanInit reads guarantee uses tied
 * to credit limits, once for loan initial bills and once for bond initial entries, and groups them
 * by bill id or entry id. It passes each row to the matching updateGcSql overload, which either
 * updates an open guarantee entry or inserts a copy of an existing one on the same contract. A
 * final batch then copies creditor data from the bill's creditor fields onto entries that are
 * still blank.
 */
package kd.tmc.cfm.business.opservice.initbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * @Description 初始化台账修改类型，金额和比例
 **/
public class InitGuaranteeUseUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(InitGuaranteeUseUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        // Opens a new transaction that is separate from any caller's. All SQL in
        // dataUpgradeLoanInit runs inside it, markRollback undoes it on failure, and close in
        // finally ends it in both cases.
        TXHandle requiresNew = TX.requiresNew();
        try {
            result.setLog("start upgrade initguaranteeuse type and value");
            dataUpgradeLoanInit();
            result.setLog("end upgrade initguaranteeuse type and value");
        } catch (Exception e) {
            requiresNew.markRollback();
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error(e.getMessage(), e);
        } finally {
            requiresNew.close();
        }
        return result;
    }

    /**
     * 升级期初单据担保额度占用记录的债权方类型、债权方、金额和比例
     */
    private int dataUpgradeLoanInit() {
        // 查询流贷期初和贷款合同占用担保额度
        String slGcQuerySql = "select tcig.fdetailid,tclb.fid,tgg.fguaranteecontractid,tgg.fgratio,tclb.fbankrole," +
                "tclb.ffinorginfoid,tclb.fcreditlimitid,tclb.fshareamount " +
                "from t_gm_guaranteeuse tgg,t_cfm_loancontractbill_ba tclb,t_cfm_initbill_gmentry tcig,t_cfm_initbill_entry tcie " +
                "where tgg.fgsrcbillid=tclb.fcreditlimitid and tgg.fgsrcbilltype='cfm_creditlimit' and tcig.fentryid=tcie.fentryid "+
                "and tcie.fid=tclb.fid and tcig.fgcontract=tgg.fguaranteecontractid and (tcig.fgcreditortype is null or tcig.fgcreditortype = ' ') "+
                "and (tcig.fgcreditor is null or tcig.fgcreditor=0)";
        // Each row is one guarantee use whose source is the credit limit on a loan contract bill.
        // It is joined to the guarantee entries of that bill's entries on the same guarantee
        // contract, and kept only while the entry's creditor type and creditor are blank.
        DataSet slGcData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, slGcQuerySql);
        Map<Long, List<Row>> slGcMap = new HashMap<>();
        Set<Long> finOrgInfoIdSet = new HashSet<>();
        if (!slGcData.isEmpty()) {
            // Rows are grouped by bill id fid. Financial org ids are collected so their names can
            // be fetched in a single query later.
            for (Row slGcDatum : slGcData.copy()) {
                Long fid = slGcDatum.getLong("fid");
                List<Row> listTemp = slGcMap.get(fid);
                // Gets or creates the list for this fid. Putting it back each time leaves the same
                // list in the map.
                if (listTemp == null) {
                    listTemp = new ArrayList<>();
                }
                listTemp.add(slGcDatum);
                slGcMap.put(fid, listTemp);

                finOrgInfoIdSet.add(slGcDatum.getLong("ffinorginfoid"));
            }
        }

        // 查询债券期初占用担保额度
        String bondGcQuerySql = "select tcig.fdetailid,tciv.fentryid,tgg.fguaranteecontractid,tgg.fgratio,tciv.finvestortype," +
                "tciv.finvestorid,tciv.finvestorname,tciv.fcreditlimitid,tciv.finvestamount " +
                "from t_gm_guaranteeuse tgg,t_cfm_initbill_vr tciv,t_cfm_initbill_gmentry tcig where tgg.fgsrcbillid=tciv.fcreditlimitid "+
                "and tgg.fgsrcbilltype='cfm_creditlimit' and tcig.fentryid=tciv.fentryid and tcig.fgcontract=tgg.fguaranteecontractid " +
                "and (tcig.fgcreditortype is null or tcig.fgcreditortype = ' ') "+
                "and (tcig.fgcreditor is null or tcig.fgcreditor=0)";
        // Same lookup for bond initial bills. Here the credit limit comes from the investor row in
        // t_cfm_initbill_vr, matched to guarantee entries with the same entry id. Rows are grouped
        // by that entry id.
        DataSet bondGcData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, bondGcQuerySql);
        Map<Long, List<Row>> bondGcMap = new HashMap<>();
        if (!bondGcData.isEmpty()) {
            for (Row bondGcDatum : bondGcData.copy()) {
                Long fEntryId = bondGcDatum.getLong("fentryid");
                List<Row> listTemp = bondGcMap.get(fEntryId);
                if (listTemp == null) {
                    listTemp = new ArrayList<>();
                }
                listTemp.add(bondGcDatum);

                bondGcMap.put(fEntryId, listTemp);
            }
        }

        // Loads names for all collected financial org ids in one query. An id with no row has no
        // map entry, so its creditor text is passed as null.
        DynamicObjectCollection finOrgCol = QueryServiceHelper.query("bd_finorginfo", "id,name", new QFilter[]{new QFilter("id", "in", finOrgInfoIdSet)});
        Map<Long, String> finOrgDsMap = new HashMap<>();
        for (DynamicObject finOrgInfo : finOrgCol) {
            finOrgDsMap.put(finOrgInfo.getLong("id"), finOrgInfo.getString("name"));
        }

        // 更新流贷期初占用担保额度台账
        for (Map.Entry<Long, List<Row>> entry : slGcMap.entrySet()) {
            Long fid = entry.getKey();
            List<Row> valueList = entry.getValue();
            for (Row gcRow : valueList) {
                updateGcSql(gcRow, finOrgDsMap.get(gcRow.getLong("ffinorginfoid")), fid);
            }
        }
        // 更新债券期初占用担保额度台账
        for (Map.Entry<Long, List<Row>> entry : bondGcMap.entrySet()) {
            Long fEntryId = entry.getKey();
            List<Row> valueList = entry.getValue();
            for (Row gcRow : valueList) {
                updateGcSql(gcRow, fEntryId);
            }
        }

        // 补充期初贷款担保台账的债权方类型、债权方和债权方名称
        String loanInitQuerySql = "select tcig.fdetailid,tcie.fcreditortype,tcie.fcreditorid,tcie.ftextcreditor from t_cfm_initbill_e tcie," +
                "t_cfm_initbill_entry tcie2,t_cfm_initbill_gmentry tcig where tcie.fid=tcie2.fid and tcie2.fentryid=tcig.fentryid and tcie.fcreditortype " +
                "is not null and tcie.fcreditortype != ' ' and tcie.fcreditorid is not null and tcie.fcreditorid != 0 and " +
                "(tcig.fgcreditortype is null or tcig.fgcreditortype = ' ') and (tcig.fgcreditor is null or tcig.fgcreditor=0)";
        // Reads creditor type, id and name from t_cfm_initbill_e for the same bill. It only takes
        // guarantee entries that are still blank, and skips bills whose own creditor type or id is
        // unset.
        DataSet loanInitData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, loanInitQuerySql);
        if (!loanInitData.isEmpty()) {
            List<Object[]> paramList = new ArrayList<>(100);
            for (Row loanInitDatum : loanInitData.copy()) {
                Object[] params = new Object[]{loanInitDatum.getString("fcreditortype"), loanInitDatum.getLong("fcreditorid"),
                        loanInitDatum.getString("ftextcreditor"),loanInitDatum.getLong("fdetailid")};
                paramList.add(params);
            }
            if (!paramList.isEmpty()) {
                // The update repeats the blank check in its WHERE clause, so only entries that are
                // still empty change.
                DB.executeBatch(DBRouteConst.TMC, "update t_cfm_initbill_gmentry set fgcreditortype=?,fgcreditor=?,fgcreditortext=? where fdetailid=? " +
                        "and (fgcreditortype is null or fgcreditortype = ' ') and (fgcreditor is null or fgcreditor=0)", paramList);
            }
        }

        // The method always returns 1, and its caller ignores the value.
        return 1;
    }

    /**
     * 期初贷款更新
     *
     * @param gcRow     担保额度占用记录
     * @param creditorText  债权方名称
     * @param fid           期初贷款单据ID
     */
    private void updateGcSql(Row gcRow,String creditorText,Long fid){
        // 修改或新增一条期初分录的担保记录
        //债权方类型
        String creditorType = gcRow.getString("fbankrole");
        //债权方
        Long creditorId = gcRow.getLong("ffinorginfoid");

        //合同ID
        Long guaranteeContractId = gcRow.getLong("fguaranteecontractid");

        // 修改记录
        // 占用担保比例
        BigDecimal gRatio =gcRow.getBigDecimal("fgratio");
        //使用授信金额
        BigDecimal bizAmount = gcRow.getBigDecimal("fshareamount");
        //占用担保金额
        BigDecimal gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED);

        // The guarantee amount above is share amount times ratio divided by 100. For example,
        // 1,000,000 at ratio 60 gives 600,000. This query finds an entry of bill fid on the same
        // guarantee contract that is either unassigned or already assigned to this creditor type
        // and creditor.
        String gcQuerySql = "select tcig.fdetailid from t_cfm_initbill_gmentry tcig,t_cfm_initbill_entry tcie where tcig.fentryid=tcie.fentryid and tcie.fid="+ fid +  " and fgcontract="+guaranteeContractId+
                " and (fgcreditortype is null or fgcreditortype = ' ' or fgcreditortype = ?) "+
                "and (fgcreditor is null or fgcreditor = 0 or fgcreditor = "+ creditorId +")";
        DataSet gcData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, gcQuerySql, new Object[]{creditorType});
        // Only one matching entry, the first row returned, gets the ratio, amount and creditor
        // fields. Any other matches keep their values.
        if (!gcData.isEmpty()) {
            Row gcDatum = gcData.copy().next();
            Object[] params = {gRatio, gAmount, creditorType,creditorId,creditorText, gcDatum.getLong("fdetailid")};
            DB.execute(DBRouteConst.TMC, "update t_cfm_initbill_gmentry set fgratio=?, fgamount=?, fgcreditortype=?, fgcreditor=?, fgcreditortext=? where fdetailid=?", params);
        } else {
            //如果不存在满足条件的未分账占用，则新增一条担保额度占用记录
            String querySql = "select tcig.fentryid,tcig.fseq,tcig.fgcontract,tcig.fgcreditguarantee,tcig.fgcontractcurrency" +
                    ",tcig.fgcontractamount,tcig.fgexchrate,tcig.fgcomment,tcig.fgautoshow from t_cfm_initbill_gmentry tcig," +
                    "t_cfm_initbill_entry tcie where tcig.fentryid=tcie.fentryid and tcie.fid="+ gcRow.getLong("fid")+
                    " and fgcontract="+guaranteeContractId;
            // With no open entry, this reads the existing entries of the same bill on the same
            // contract, so their contract, currency, amount, exchange rate, comment and display
            // fields can be copied.
            DataSet queryData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, querySql);
            // id
            Long id = DB.genLongId("t_cfm_initbill_gmentry");
            // If the bill has no entry at all on this contract, nothing is inserted and the
            // generated id goes unused.
            if (!queryData.isEmpty()){
                Row queryDatum = queryData.copy().next();
                String insertSql ="insert into t_cfm_initbill_gmentry(fdetailid,fentryid,fseq,fgcontract,fgcreditguarantee,fgamount,fgratio" +
                        ",fgcontractcurrency,fgcontractamount,fgexchrate,fgcomment,fgautoshow,fgcreditortype,fgcreditor,fgcreditortext) " +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

                // The new entry copies the first row's fields and gets that row's seq plus one, so
                // copying a row with seq 2 gives seq 3. Ratio, amount and creditor come from the
                // guarantee use.
                Object[] params = {id,queryDatum.getLong("fentryid"),queryDatum.getInteger("fseq")+1,guaranteeContractId,queryDatum.getString("fgcreditguarantee"),
                        gAmount,gRatio,queryDatum.getLong("fgcontractcurrency"),queryDatum.getBigDecimal("fgcontractamount"),
                        queryDatum.getBigDecimal("fgexchrate"),queryDatum.getString("fgcomment"),queryDatum.getString("fgautoshow"),
                        creditorType,creditorId,creditorText};
                DB.execute(DBRouteConst.TMC,insertSql,params);
            }
        }
    }

    /**
     * 债券期初更新
     *
     * @param gcRow     担保额度占用
     * @param fEntryId  债券期初分录ID
     */
    private void updateGcSql(Row gcRow,Long fEntryId){
        // 修改或新增一条债券期初分录的担保记录
        //债权方类型
        String creditorType = gcRow.getString("finvestortype");
        //债权方
        Long creditorId = gcRow.getLong("finvestorid");

        //合同ID
        Long guaranteeContractId = gcRow.getLong("fguaranteecontractid");

        // 修改记录
        //使用授信金额
        BigDecimal bizAmount = gcRow.getBigDecimal("finvestamount");
        //债权方名称
        String creditorText = gcRow.getString("finvestorname");
        // 占用担保比例
        BigDecimal gRatio =gcRow.getBigDecimal("fgratio");
        //占用担保金额
        BigDecimal gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED);

        // Works like the loan overload, but is keyed on the bond entry id. Creditor type, id and
        // name come from the investor columns, and the amount is invest amount times ratio divided
        // by 100. For example, 200,000 at ratio 50 gives 100,000.
        String gcQuerySql = "select tcig.fdetailid from t_cfm_initbill_gmentry tcig,t_cfm_initbill_entry tcie where tcig.fentryid=tcie.fentryid and tcie.fentryId="+ fEntryId +  " and fgcontract="+guaranteeContractId+
                " and (fgcreditortype is null or fgcreditortype = ' ' or fgcreditortype = ?) "+
                "and (fgcreditor is null or fgcreditor = 0 or fgcreditor = "+ creditorId +")";
        DataSet gcData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, gcQuerySql, new Object[]{creditorType});
        if (!gcData.isEmpty()) {
            Row gcDatum = gcData.copy().next();
            // Only the first returned matching entry is updated, with the same fields as in the
            // loan overload.
            Object[] params = {gRatio, gAmount, creditorType,creditorId,creditorText, gcDatum.getLong("fdetailid")};
            DB.execute(DBRouteConst.TMC, "update t_cfm_initbill_gmentry set fgratio=?, fgamount=?, fgcreditortype=?, fgcreditor=?, fgcreditortext=? where fdetailid=?", params);
        } else {
            //如果不存在满足条件的未分账占用，则新增一条担保额度占用记录
            String querySql = "select fentryid,fseq,fgcontract,fgcreditguarantee,fgcontractcurrency" +
                    ",fgcontractamount,fgexchrate,fgcomment,fgautoshow from t_cfm_initbill_gmentry where fentryid="+ gcRow.getLong("fentryid")+
                    " and fgcontract="+guaranteeContractId;
            // The rows to copy are read directly from the guarantee table by entry id, without
            // joining the entry table.
            DataSet queryData = DB.queryDataSet("InitGuaranteeUseUpgradeService", DBRouteConst.TMC, querySql);
            // id
            Long id = DB.genLongId("t_cfm_initbill_gmentry");
            // If the entry has no guarantee row on this contract, nothing is inserted.
            if (!queryData.isEmpty()){
                Row queryDatum = queryData.copy().next();
                String insertSql ="insert into t_cfm_initbill_gmentry(fdetailid,fentryid,fseq,fgcontract,fgcreditguarantee,fgamount,fgratio" +
                        ",fgcontractcurrency,fgcontractamount,fgexchrate,fgcomment,fgautoshow,fgcreditortype,fgcreditor,fgcreditortext) " +
                        "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

                // Takes seq from the copied row plus one and fills in the investor-based creditor
                // fields along with the computed ratio and amount.
                Object[] params = {id,queryDatum.getLong("fentryid"),queryDatum.getInteger("fseq")+1,guaranteeContractId,queryDatum.getString("fgcreditguarantee"),
                        gAmount,gRatio,queryDatum.getLong("fgcontractcurrency"),queryDatum.getBigDecimal("fgcontractamount"),
                        queryDatum.getBigDecimal("fgexchrate"),queryDatum.getString("fgcomment"),queryDatum.getString("fgautoshow"),
                        creditorType,creditorId,creditorText};
                DB.execute(DBRouteConst.TMC,insertSql,params);
            }
        }
    }
}
