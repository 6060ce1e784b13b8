/*
 * Guards the pool-removal operation before it is invoked. It shows a tip and stops when the entity
 * is evp_bkrs or evp_voucher, or when the entity name does not start with evp_.
 */
package kd.fi.evp.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;

public class OutpoolOp extends DefaultEntityOperate {
    @Override
    protected boolean beforeInvokeOperation(OperationResult result) {
        // 不支持反入池的单据
        if (this.getEntityId().equals("evp_bkrs") || this.getEntityId().equals("evp_voucher")) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("所选单据不支持反入池操作。", "OutpoolOp_0", "fi-evp-common"));
            return false;
        }
        if (!this.getEntityId().startsWith("evp_")) {
            this.getView().showTipNotification(ResManager.loadKDString("只有电子凭证池应用下的原始数据能进行反入池操作。", "OutpoolOp_1", "fi-evp-common"));
            return false;
        }
        return true;
    }
}
