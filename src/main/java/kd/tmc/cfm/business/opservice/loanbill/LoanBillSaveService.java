/*
 * Runs the loan bill save operation through a chain of three batch handlers (general save, save
 * from integration, save from initialization), registered in that order in the constructor.
 * beforeProcess, process and beforeCommit each first make sure the chain holds a handle param
 * built from this operation's variables and result. Each then passes the bills to the matching
 * stage of the chain.
 */
package kd.tmc.cfm.business.opservice.loanbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveFromIscHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveInitHandler;
import kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveParam;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandler;
import kd.tmc.fbp.business.opservice.common.chain.BusinessBatchHandlerChain;
import kd.tmc.fbp.business.opservice.common.chain.BusinessHandleParam;

/**
 * 放款单保存：依次交给通用保存、集成来源保存两个处理器（各自按参数过滤）
 */
public class LoanBillSaveService extends AbstractTmcBizOppService {
    /**
     * One chain is shared by all three stages, so the handle param set in one stage is seen by the
     * others.
     */
    private BusinessBatchHandlerChain handlerChain = null;

    public LoanBillSaveService() {
        handlerChain = new BusinessBatchHandlerChain();
        // addHandler returns the chain, so the calls can be chained; this order is the order in
        // which the handlers are registered.
        handlerChain
                .addHandler(new BusinessBatchHandler[]{new LoanBillSaveHandler()})
                .addHandler(new BusinessBatchHandler[]{new LoanBillSaveFromIscHandler()})
                .addHandler(new BusinessBatchHandler[]{new LoanBillSaveInitHandler()});
    }

    /**
     * The param is built only when the chain has none, so whichever stage runs first creates it
     * and later stages reuse that same LoanBillSaveParam.
     */
    private void setHandleParam() {
        if (handlerChain.getHandleParam() == null) {
            handlerChain.setHandleParam(
                    new BusinessHandleParam(new LoanBillSaveParam(getOperationVariable(), getOperationResult()), null));
        }
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // The param must exist before the chain runs; the extended entities are then unwrapped
        // into a plain DynamicObject array, the form the chain's stages take.
        setHandleParam();
        // 自动生成还款计划
        handlerChain.doBeforeProcess(dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new));
    }

    /**
     * 保存
     *
     * @param dataEntities 放款单
     * @throws KDException 异常捕获
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        setHandleParam();
        handlerChain.doProcess(dataEntities);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The parent's beforeCommit runs before the chain's commit stage.
        super.beforeCommit(dataEntities);
        setHandleParam();
        handlerChain.doBeforeCommit(dataEntities);
    }
}
