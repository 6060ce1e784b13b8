/*
 * Checks origin-system records before saving. Each record must have a non-blank number, and that
 * number must not already belong to another evp_originsys record. The uniqueness query in
 * isKeyExists runs once for each entity that passes the blank check.
 */
package kd.fi.evp.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 来源系统保存时校验器
 */
public class OriginSysSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        //编码不能为空
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String number = (String) dataEntity.getValue("number");
            if (StringUtils.isBlank(number)) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("编码不能为空。", "OriginSysSaveValidator_0", "fi-evp-common"));
                //如果编码为空，后面的校验都没有意义
                continue;
            }
            boolean exists = this.isKeyExists((Long) dataEntity.getBillPkId(), number);
            if (exists) {
                this.addErrorMessage(dataEntity, String.format(
                    ResManager.loadKDString("编码值：%s已存在，请设置其他值。", "OriginSysSaveValidator_2", "fi-evp-common"), number));
            }
        }
    }

    private boolean isKeyExists(Long id, String key) {
        QFilter qFilter = new QFilter("number", "=", key);
        // A null or 0 id means the record has not been saved yet, so every row with this number
        // counts. Otherwise the record's own row is excluded, so saving it again is not flagged as
        // a duplicate.
        if (null != id && 0 != id) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        // The method returns true as soon as any matching row exists.
        return QueryServiceHelper.exists("evp_originsys", qFilter.toArray());
    }

}
