/*
 * Guards the reverse-archive operation before it is invoked. It shows a tip and stops unless the
 * entity is an evp_ entity other than evp_voucher and the archiveclass system setting is not
 * blank.
 */
package kd.fi.evp.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.evp.common.util.SysConfigUtil;

public class ReverseArchiveOp extends DefaultEntityOperate {

    @Override
    protected boolean beforeInvokeOperation(final OperationResult result) {
        if (!this.getEntityId().startsWith("evp_") || this.getEntityId().equals("evp_voucher")) {
            this.getView().showTipNotification(ResManager.loadKDString("只有需要上报的电子凭证类型才能进行此操作。", "ReverseArchiveOp_1", "fi-evp-common"));
            return false;
        }
        // The configured archive class is only checked for presence here and is not loaded.
        Object classname = SysConfigUtil.getString("archiveclass");
        if (StringUtils.isBlank(classname)) {
            this.getView().showTipNotification(ResManager.loadKDString("请在配置参数中配置归档实现类。", "ReverseArchiveOp_2", "fi-evp-common"));
            return false;
        }
        return true;
    }
}
