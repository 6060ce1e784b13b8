/*
 * Rejects deletion of origin-system records whose number equals a fixed preset code. It attaches a
 * localized error to each matching entity and lets every other entity through.
 */
package kd.fi.evp.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 来源系统删除校验器
 */
public class OriginSysDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        //预置数据不能删除
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dyn = dataEntity.getDataEntity();
            if (OriginSysDeleteValidator.PRESET_CODE.equals(dyn.getString("number"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预置数据不能删除。", "OriginSysDeleteValidator_1", "fi-evp-common"));
            }
        }
    }

    /**
     * The match uses case-sensitive equals, and a record with a null number never matches, so it
     * is not blocked.
     */
    private static final String PRESET_CODE = "CURRENT";
}
