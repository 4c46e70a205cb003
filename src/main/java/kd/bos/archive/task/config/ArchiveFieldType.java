/*
 * Lists the four value kinds an archive index field may take.
 */
package kd.bos.archive.task.config;

public enum ArchiveFieldType {

    INTEGER,

    LONG,

    STRING,

    DATE
}
