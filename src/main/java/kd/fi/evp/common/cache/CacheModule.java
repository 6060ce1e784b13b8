package kd.fi.evp.common.cache;

/**
 * 缓存模块
 */
public enum CacheModule {
    /**
     * 页面发起的归档等任务的进度
     */
    export
}
