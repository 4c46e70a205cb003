/*
 * Signals that the background load of per-account archive configuration has finished.
 */
package kd.bos.archive.config;

public interface AccountArchiveConfigInitCallback {

    void onArchiveConfigInited();
}
