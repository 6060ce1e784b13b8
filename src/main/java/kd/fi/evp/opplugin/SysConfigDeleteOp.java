package kd.fi.evp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @Description 参数设置删除操作
 */
public class SysConfigDeleteOp extends AbstractOperationServicePlugIn {
}
