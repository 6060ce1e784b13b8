// Stand-in for the kd.bos host platform: an operation carried out by a service class of its own.
package kd.bos.service.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

public abstract class EntityOperateService {
    protected MainEntityType billEntityType;
    private OperateOption option;

    public void setContext(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected abstract void executeOperate(DynamicObject[] dataEntities);

    /** The pipeline's way in to the protected steps. */
    public void prepare(List<String> fieldKeys, List<AbstractValidator> validators) {
        preparePropertys(fieldKeys);
        addDefaultValidator(validators);
    }

    public void execute(DynamicObject[] dataEntities) {
        executeOperate(dataEntities);
    }
}
