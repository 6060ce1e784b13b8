/*
 * Save operation plug-in that adds SysConfigSaveValidator to the validator list, after any the
 * base class adds.
 */
package kd.fi.evp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.evp.validate.SysConfigSaveValidator;

/**
 * @Description 参数设置保存操作
 */
public class SysConfigSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SysConfigSaveValidator());
    }
}
