// Stand-in for the kd.bos host platform: a message of an operation about one row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();
}
