/*
 * Value-returning callback that may throw any exception, used under the archive lock.
 */
package kd.bos.archive.tablemanager;

public interface Handle<T> {
	T handle() throws Exception;
}
