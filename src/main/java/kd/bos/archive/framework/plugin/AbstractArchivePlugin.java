/*
 * Deprecated plugin base whose filter is computed once during construction and then read through
 * getQFilter.
 */
package kd.bos.archive.framework.plugin;

import kd.bos.orm.query.QFilter;

@Deprecated
public abstract class AbstractArchivePlugin {
    private QFilter qFilter;

    public AbstractArchivePlugin() {
        init();
    }


    /**
     * 由构造方法调用，只初始化一次过滤条件
     */
    final void init() {
        if (qFilter == null) {
            // Runs from the base constructor, so subclass fields are still unset when an
            // initQFilter override runs.
            this.qFilter = this.initQFilter();
        }
    }


    public final QFilter getQFilter() {
        return qFilter;
    }


    public abstract QFilter initQFilter();

}
