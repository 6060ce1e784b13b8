package kd.fi.evp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @Description 参数设置保存操作
 */
public class SysConfigSaveOp extends AbstractOperationServicePlugIn {
}
