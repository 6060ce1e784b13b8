/*
 * Service plug-in for the delete operation. It only registers OriginSysDeleteValidator, so every
 * check it adds lives in that validator.
 */
package kd.fi.evp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.evp.validate.OriginSysDeleteValidator;

public class OriginSysDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new OriginSysDeleteValidator());
    }
}
