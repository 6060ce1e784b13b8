/*
 * Runs an archive or reverse archive by loading a class from its name, creating it through its
 * public no-argument constructor and calling its one-argument method "archive" or "reversearchive"
 * by reflection. Both public methods go through invoke. An Exception thrown inside the target
 * reaches the caller unwrapped.
 */
package kd.fi.evp.business.invoke;

import java.lang.reflect.InvocationTargetException;

import kd.bos.ext.fi.evp.model.ArchiveParamVo;
import kd.bos.ext.fi.evp.model.ArchiveReturnVo;
import kd.bos.ext.fi.evp.model.ReverseParamVo;

/**
 * 调用参数设置archiveclass指定的归档实现类
 */
public class InvokeBizQueryService {

    public static ArchiveReturnVo archive(ArchiveParamVo paramVo, String className) throws Exception {
        return invoke(className, "archive", ArchiveParamVo.class, paramVo);
    }

    public static ArchiveReturnVo reversearchive(ReverseParamVo paramVo, String className) throws Exception {
        return invoke(className, "reversearchive", ReverseParamVo.class, paramVo);
    }

    private static ArchiveReturnVo invoke(String className, String method, Class<?> paramType, Object param)
        throws Exception {
        // Sits outside the try, so an unknown name escapes as ClassNotFoundException, whose
        // message is that name.
        Class<?> type = Class.forName(className);
        try {
            return (ArchiveReturnVo) type.getMethod(method, paramType).invoke(type.getDeclaredConstructor().newInstance(), param);
        } catch (InvocationTargetException e) {
            // The target's own Exception is rethrown instead of the reflective wrapper; an Error
            // cause leaves the wrapper itself thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
