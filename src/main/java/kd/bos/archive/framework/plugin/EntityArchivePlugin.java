package kd.bos.archive.framework.plugin;

import java.util.Iterator;

/**
 * 实体归档插件，需要提供待归档实体的ID
 */
public interface EntityArchivePlugin<T> extends ArchivePlugin {
    /**
     * @return 待归档的实体ID
     */
    Iterator<T>  queryEntityIds();

}
