/*
 * Singleton engine that looks at a plugin's runtime type to obtain the keys to archive. The holder
 * class creates the instance lazily and thread-safely on the first getInstance call, through JVM
 * class initialization.
 */
package kd.bos.archive.framework.engine;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.archive.framework.plugin.AbstractArchivePlugin;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.archive.framework.plugin.TableArchivePlugin;
import kd.bos.orm.query.QFilter;

public class ArchivePluginEngineImpl implements ArchivePluginEngine {

    private static class ArchivePluginEngineHolder {
        private static ArchivePluginEngineImpl engine = new ArchivePluginEngineImpl();
    }

    private ArchivePluginEngineImpl() {
    }

    public static ArchivePluginEngineImpl getInstance() {
        return ArchivePluginEngineHolder.engine;
    }

    @Override
    @Deprecated
    public QFilter parser(AbstractArchivePlugin archivePlugin) {
        return archivePlugin.getQFilter();
    }


    @Override
    public Iterator parserIterator(ArchivePlugin archivePlugin) {

        // Entity plugins are checked first, so a class implementing both interfaces yields entity
        // IDs, not table keys; any other plugin gets an empty iterator rather than null.
        if ( EntityArchivePlugin.class.isAssignableFrom(archivePlugin.getClass())){
            return ((EntityArchivePlugin)archivePlugin).queryEntityIds();
        }else if ( TableArchivePlugin.class.isAssignableFrom(archivePlugin.getClass())){
            return ((TableArchivePlugin)archivePlugin).queryPKS();
        }else {
            return Collections.emptyList().iterator();
        }
    }
}
