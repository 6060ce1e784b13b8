// Stand-in for the kd.bos host platform: a validator of an operation's rows; the pipeline gives it the rows
// and collects its messages, each of which drops its row from the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private OperateOption option;
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final Set<DynamicObject> refused = new HashSet<>();

    public abstract void validate();

    /** Runs validate() on the rows and gives the messages it added. */
    public List<OperateErrorInfo> validate(String entityKey, OperateOption option, ExtendedDataEntity[] rows) {
        this.entityKey = entityKey;
        this.option = option;
        this.dataEntities = rows;
        messages.clear();
        refused.clear();
        validate();
        return messages;
    }

    /** The rows that the last run gave a message, which drop out of the operation. */
    public Set<DynamicObject> getRefusedRows() {
        return refused;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void addErrorMessage(ExtendedDataEntity row, String message) {
        addMessage(row, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity row, String message, ErrorLevel level) {
        messages.add(OperateErrorInfo.of(row.getDataEntity(), message, level));
        refused.add(row.getDataEntity());
    }
}
