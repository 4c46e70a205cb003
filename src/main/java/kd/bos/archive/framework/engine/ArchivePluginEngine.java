/*
 * Turns an archive plugin into its work: parserIterator yields the keys to archive, and parser
 * serves the deprecated filter-based plugins.
 */
package kd.bos.archive.framework.engine;

import java.util.Iterator;

import kd.bos.archive.framework.plugin.AbstractArchivePlugin;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.orm.query.QFilter;

public interface ArchivePluginEngine {

    @Deprecated
    QFilter parser(AbstractArchivePlugin archivePlugin);

    Iterator parserIterator(ArchivePlugin archivePlugin);

}
