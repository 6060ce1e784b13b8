// Stand-in for the kd.bos host platform: the form side of an operation, run on the rows selected in a form.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DefaultEntityOperate {
    private String entityId;
    private String operateKey;
    private List<Object> selectedIds;
    private IFormView view;
    private OperateOption option;

    /** Set by the host before the operation is invoked. */
    public void setContext(String entityId, String operateKey, List<Object> selectedIds, IFormView view, OperateOption option) {
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.selectedIds = selectedIds;
        this.view = view;
        this.option = option;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            result.setSuccess(false);
            return result;
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, selectedIds.toArray(), option);
    }
}
