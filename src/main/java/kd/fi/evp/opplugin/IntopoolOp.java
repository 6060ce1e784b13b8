/*
 * Guards the into-pool operation. evp_bkrs and evp_voucher are refused with a tip saying they are
 * pooled by default. Entities outside the evp_ prefix are refused with a second tip, and every
 * other evp_ entity goes ahead.
 */
package kd.fi.evp.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;

public class IntopoolOp extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {

        if (getEntityId().equals("evp_bkrs") || getEntityId().equals("evp_voucher")) {
            this.getView().showTipNotification(ResManager.loadKDString("所选单据默认已入池，无需进行入池操作。",
                "IntopoolOp_0", "fi-evp-common"));
            return false;
        } else {
            // Checked only after the two fixed ids, so those two always get the first tip.
            if (!getEntityId().startsWith("evp_")) {
                this.getView().showTipNotification(ResManager.loadKDString("只有电子凭证池应用下的原始数据能进行入池操作。",
                    "IntopoolOp_1", "fi-evp-common"));
                return false;
            } else {
                return true;
            }

        }
    }
}
