/*
 * Service plug-in for the save operation. It keeps the superclass's validators and then adds
 * OriginSysSaveValidator.
 */
package kd.fi.evp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.evp.validate.OriginSysSaveValidator;

public class OriginSysSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new OriginSysSaveValidator());
    }
}
