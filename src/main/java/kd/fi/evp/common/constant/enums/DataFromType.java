/*
 * Marks where a record came from, each constant carrying the code string stored for it.
 */
package kd.fi.evp.common.constant.enums;

/**
 * 数据来源类型
 */
public enum DataFromType {
    /**
     * 接口传入
     */
    API("1"),
    /**
     * 界面新增
     */
    ADD("0");

    private final String value;

    DataFromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
