/*
 * Save validator for adapter configuration; its validate adds no errors.
 */
package kd.fi.evp.validate;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 适配器配置保存校验器
 */
public class SysConfigSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
