/*
 * Saves interest bills by running them through a fixed chain of three batch handlers, once during
 * processing and again just before the transaction commits. The chain and its handle parameter are
 * state shared by both phases. The parameter wraps the operation variables and the operation
 * result. It is built lazily, so whichever of process or beforeCommit runs first creates it and
 * the other reuses it. In process, fields marked for saving are filled before the chain runs, and
 * the repayment plan is written back only after the handlers have run.
 */
package kd.tmc.cfm.business.opservice.interestbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveByHbfxHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveFromIscHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveInitHandler;
import kd.tmc.cfm.business.opservice.interestbill.save.InterestBillSaveParam;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.InterestServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

public class InterestBillSaveService extends AbstractTmcBizOppService {
    /**
     * One chain per service instance, created in the constructor and used by both process and
     * beforeCommit.
     */
    private BusinessBatchHandlerChain handlerChain = null;

    public InterestBillSaveService() {
        handlerChain = new BusinessBatchHandlerChain();
        // Handlers are registered in this order: InterestBillSaveInitHandler first, then
        // InterestBillSaveFromIscHandler, then InterestBillSaveByHbfxHandler.
        handlerChain
                .addHandler(new BusinessBatchHandler[]{new InterestBillSaveInitHandler()})
                .addHandler(new BusinessBatchHandler[]{new InterestBillSaveFromIscHandler()})
                .addHandler(new BusinessBatchHandler[]{new InterestBillSaveByHbfxHandler()});
    }

    @Override
    public List<String> getSelector() {
        List<String> ias = super.getSelector();
        ias.add("repaymentid");
        ias.add("predictinstamt");
        ias.add("actualinstamt");
        ias.add("bizdate");
        ias.add("instbillctg");
        ias.add("billstatus");
        ias.add("endinstdate");
        ias.add("sourcebillid");
        ias.add("entrys");
        ias.add("inststartdate");
        ias.add("instenddate");
        ias.add("instdays");
        ias.add("instprincipalamt");
        ias.add("rate");
        ias.add("ratetrandays");
        ias.add("instamt");
        ias.add("instctg");
        ias.add("floatint");
        ias.add("floatrate");
        ias.add("curtotalint");
        ias.add("totalint");
        ias.add("startinstdate");
        ias.add("datasource");
        ias.add("org");
        ias.add("settlestatus");
        ias.add("creditorg");
        ias.add("registorg");
        ias.add("textcreditor");
        ias.add("textdebtor");
        ias.add("textdebtor");
        ias.add("creditor");
        ias.add("creditortype");
        ias.add("debtortype");
        ias.add("loantype");
        ias.add("debtor");
        ias.add("productfactory");
        ias.add("loaneracctbank");
        ias.add("lendernature");
        ias.add("slentryentity");
        ias.add("s_bank");
        ias.add("s_loanbillno");
        ias.add("s_repayinst");
        ias.add("s_convertintamt");
        ias.add("currency");
        return ias;
    }

    private void setHandleParam() {
        // The null guard builds the parameter at most once per chain, so repeated calls from
        // process and beforeCommit all share the same operation variables and result.
        if (handlerChain.getHandleParam() == null) {
            handlerChain.setHandleParam(
                    new BusinessHandleParam(new InterestBillSaveParam(getOperationVariable(), getOperationResult()), null));
        }
    }

    /**
     * 保存
     *
     * @param dataEntities 业务单据
     * @throws KDException 异常捕获
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        setHandleParam();
        // 处理需保存字段
        CfmBillCommonHelper.setNeedSaveFieldValue(dataEntities);
        // Runs after the save fields are filled, so every handler receives bills with those values
        // already set.
        handlerChain.doProcess(dataEntities);
        // 回写还款计划
        InterestServiceHelper.writeBackRePayment(dataEntities);
    }


    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        // Ensures the parameter exists even when process has not run on this instance; an existing
        // parameter is kept unchanged.
        setHandleParam();
        handlerChain.doBeforeCommit(dataEntities);
    }
}
