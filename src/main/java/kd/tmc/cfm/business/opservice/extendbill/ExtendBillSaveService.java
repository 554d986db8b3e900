/*
 * Fills in extension bills that are saved by an initialization run, using the values the
 * initialization bill passed as operation variables. Any other save returns without changing
 * anything. Each field is set only when its variable is present, and dates and decimals are
 * converted by LoanBillSaveInitHandler's shared helpers.
 */
package kd.tmc.cfm.business.opservice.extendbill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import static kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveInitHandler.setIfPresent;
import static kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveInitHandler.toDate;
import static kd.tmc.cfm.business.opservice.loanbill.save.LoanBillSaveInitHandler.toDecimalOrNull;

/**
 * 展期单保存：初始化（结束初始化）生成的展期单，按初始化单设置的操作参数填写展期信息
 * （协议号、展期日期、展期到期日、展期利率及浮动利率的基准利率、利差、调整方式）
 */
public class ExtendBillSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> vars = getOperationVariable();
        // Only the exact string "true" enables this path; a missing or other value leaves the
        // bills unchanged.
        if (!"true".equals(vars.get("byInit"))) {
            return;
        }
        for (DynamicObject extendBill : dataEntities) {
            extendBill.set("isinit", true);
            // initid must be present and numeric whenever byInit is true, or Long.parseLong throws
            // and the save fails.
            extendBill.set("initid", Long.parseLong(vars.get("initid")));
            setIfPresent(extendBill, "protocolno", vars.get("protocolno"));
            setIfPresent(extendBill, "renewaldate", toDate(vars.get("renewaldate")));
            setIfPresent(extendBill, "renewalexpiredate", toDate(vars.get("renewalexpiredate")));
            setIfPresent(extendBill, "renewalinteresttype", vars.get("renewalinteresttype"));
            setIfPresent(extendBill, "renewalinterestrate", toDecimalOrNull(vars.get("renewalinterestrate")));
            // 浮动利率
            if (vars.containsKey("exreferencerate")) {
                // The presence of exreferencerate alone enables the floating-rate block. The
                // reference rate is loaded as a bd_referencerate object, and the other ex-prefixed
                // variables fill the same fields without the prefix.
                extendBill.set("referencerate", TmcDataServiceHelper.loadSingle(Long.parseLong(vars.get("exreferencerate")), "bd_referencerate"));
                setIfPresent(extendBill, "ratesign", vars.get("exratesign"));
                setIfPresent(extendBill, "ratefloatpoint", toDecimalOrNull(vars.get("exratefloatpoint")));
                setIfPresent(extendBill, "rateadjuststyle", vars.get("exrateadjuststyle"));
                setIfPresent(extendBill, "rateadjustcycletype", vars.get("exrateadjustcycletype"));
                setIfPresent(extendBill, "rateadjustcycle", toDecimalOrNull(vars.get("exrateadjustcycle")));
            }
        }
    }
}
