/*
 * Gives every implementing type one shared slf4j logger named Archive.
 */
package kd.bos.archive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ArchiveLogable {
	public static final Logger log = LoggerFactory.getLogger("Archive");
}
