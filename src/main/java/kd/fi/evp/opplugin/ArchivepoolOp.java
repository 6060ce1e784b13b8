/*
 * Guards the archive operation: it goes ahead only for entities whose id starts with evp_ and is
 * not evp_voucher. For any other entity it shows a tip and cancels the operation.
 */
package kd.fi.evp.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;

public class ArchivepoolOp extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        if (getEntityId().startsWith("evp_") && !getEntityId().equals("evp_voucher")) {
            return true;
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("只有需要上报的电子凭证类型才能进行归档操作。",
                "ArchivepoolOp_1", "fi-evp-common"));
            return false;
        }
    }
}
