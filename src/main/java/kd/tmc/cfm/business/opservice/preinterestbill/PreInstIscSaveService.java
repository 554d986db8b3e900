/*
 * Before the save commits, gathers each saved bill's source loan bill id and passes the list to
 * LoanWriteBackHelper with the PREINTEREST write-back type; process does nothing.
 */
package kd.tmc.cfm.business.opservice.preinterestbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cfm.common.enums.LoanWBTypeEnum;
import kd.tmc.cfm.common.helper.LoanWriteBackHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PreInstIscSaveService extends AbstractTmcBizOppService {
	
	@Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // Ids that EmptyUtil reports as empty are dropped, but duplicates stay, so two bills from
        // one loan pass its id twice.
        List<Long> loanBillIds = Arrays.stream(dataEntities)
        		.filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
        		.map(d -> d.getLong("sourcebillid")).collect(Collectors.toList());
        LoanWriteBackHelper.writeBack(loanBillIds, LoanWBTypeEnum.PREINTEREST);
    }

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		
	}
}
