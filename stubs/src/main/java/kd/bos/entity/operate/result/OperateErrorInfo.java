// Stand-in for the kd.bos host platform: an error of an operation about one row.
package kd.bos.entity.operate.result;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String title;
    private String message;
    private ErrorLevel level;

    /** An error about the row: its id as pk value, its billno (else its id) as title. */
    public static OperateErrorInfo of(DynamicObject row, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.pkValue = row.getLong("id");
        String billno = row.getString("billno");
        info.title = StringUtils.isNotBlank(billno) ? billno : String.valueOf(info.pkValue);
        info.message = message;
        info.level = level;
        return info;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }
}
