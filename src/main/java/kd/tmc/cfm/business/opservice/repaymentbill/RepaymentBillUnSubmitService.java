/*
 * Withdraws the submission of repayment bills by deleting every cfm_interestbill whose repaymentid
 * points at one of them. It then sets each bill's status from the delete outcome. A bill whose
 * interest bill was deleted goes back to saved. A bill whose interest bill failed to delete
 * returns to submitted, and a per-bill error is added to the operation result instead of an
 * exception being thrown. Bills with no interest bill are not changed here.
 */
package kd.tmc.cfm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>还款单撤销提交时，删除关联的利息单</p>
 */
public class RepaymentBillUnSubmitService extends AbstractTmcBizOppService{

	@Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");
        selector.add("e_loanbill");
        selector.add("e_repayamount");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("billstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //删除关联的利息单
        deleleInterest(Arrays.asList(dataEntities));
    }

    private void deleleInterest(List<DynamicObject> repayBills) {
        // Bills are keyed by id so that an interest bill's repaymentid leads back to its bill.
        Map<Object, DynamicObject> repayBillMap = repayBills.stream().collect(Collectors.toMap(d -> d.get("id"), d -> d));
        DynamicObjectCollection interestBills = QueryServiceHelper.query("cfm_interestbill",
                "id,repaymentid",
                new QFilter("repaymentid", "in", repayBillMap.keySet()).toArray());
        // With no interest bills found there is nothing to delete, and every bill's status is left
        // as it is.
        if (EmptyUtil.isEmpty(interestBills)) {
            return;
        }
        // Keyed by id so that the successful ids and the error primary keys from the delete can be
        // traced back.
        Map<Object, DynamicObject> interestBillMap = interestBills.stream().collect(Collectors.toMap(d -> d.get("id"), d -> d));
        // 单独删除利息单
        OperateOption option = OperateOption.create();
        option.setVariableValue("repaymentFlag", "true");
        // Passes repaymentFlag with the delete, the same as the other repayment services here.
        OperationResult deleteResult = TmcOperateServiceHelper.execOperate("deleteinit",
                "cfm_interestbill", interestBillMap.keySet().toArray(), option);
        List<Object> successPkIds = deleteResult.getSuccessPkIds();
        if (EmptyUtil.isNoEmpty(successPkIds)) {
            // Each deleted id is traced through its repaymentid to its bill; for example, deleting
            // interest bill 11 with repaymentid 5 sets bill 5 to saved.
            for (Object successPkId : successPkIds) {
                DynamicObject interestBill = interestBillMap.get(successPkId);
                if (interestBill == null) {
                    continue;
                }
                DynamicObject repayBill = repayBillMap.get(interestBill.get("repaymentid"));
                repayBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
        }
        // Errors are handled after the successes, so a bill with one deleted and one failed
        // interest bill ends up submitted.
        List<OperateErrorInfo> allErrorInfo = deleteResult.getAllErrorInfo();
        if (EmptyUtil.isNoEmpty(allErrorInfo)) {
            for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                // An error whose primary key is not one of the queried interest bills is skipped.
                DynamicObject interestBill = interestBillMap.get(operateErrorInfo.getPkValue());
                if (interestBill == null) {
                    continue;
                }
                DynamicObject repayBill = repayBillMap.get(interestBill.get("repaymentid"));
                repayBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(String.format(ResManager.loadKDString("单据编号:%1$s, 撤销失败,删除付息单失败,失败信息: %2$s。", "RepaymentBillUnSubmitService_0", "tmc-cfm-business",
                        new Object[0]), repayBill.getString("billno"), operateErrorInfo.getMessage()));
                error.setLevel(ErrorLevel.Error);
                // Errors are added to this operation's result rather than thrown, so the other
                // bills in the batch still complete.
                this.getOperationResult().addErrorInfo(error);
            }
        }
    }


}
