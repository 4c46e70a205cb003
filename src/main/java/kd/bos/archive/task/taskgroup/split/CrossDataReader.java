/*
 * Pages rows out of a per-split migration cache table in primary-key order and sends each one as a
 * RowRecord to a RecordSender. Each page is a top-N select ordered by the primary key. It resumes
 * after the last key of the previous page, or at the key given to the constructor. Paging stops as
 * soon as a page returns fewer than CROSS_PAGE_SIZE rows. For language tables the resume condition
 * is inclusive, and each record also carries the fpkid value.
 */
package kd.bos.archive.task.taskgroup.split;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.transport.exchanger.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

/**
 * 跨库数据迁移reader分发
 *
 */
public class CrossDataReader implements Reader {

    private DBConfiguration configuration;
    private ArchiveSplitTaskEntity splitTaskEntity;
    private ArchiveConfig config; //主表或子表的configuration

    /**
     * Starting key for the first page; null means the first query has no where clause and starts
     * at the beginning of the table.
     */
    private Object lastPk; //期望开始L

    private String tranTable; //数据迁移缓存表
    private String pkField;
    private boolean isLang;
    private String columnFields;
    private int columnLength;
    private int pkidPosition;

    public CrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig config, String columnFields, Object lastPk) {
        this.splitTaskEntity = splitTaskEntity;
        this.configuration = configuration;
        this.config = config;
        this.lastPk = lastPk;
        this.columnFields = columnFields;
        this.pkField = config.getPrimaryKey();
        this.tranTable = ArchiveName.of(this.config.getTable()).getArchiveTranTable(splitTaskEntity.getSeq());
        // The field list is split only to count columns and to find fpkid; the unsplit string is
        // reused as is in the select.
        String[] fields = this.columnFields.split(",");
        this.columnLength = fields.length;
        isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
        if (isLang) {
            for (int i = 0; i < fields.length; i++) {
                if ("fpkid".equalsIgnoreCase(fields[i])) {
                    // pkidPosition is the 1-based position of fpkid. If no fpkid field exists it
                    // stays 0, and row.get(-1) will fail.
                    this.pkidPosition = i + 1;
                    break;
                }
            }
        } else {
            //非多语言 仅仅获取第一列做统计
            this.pkidPosition = 1;
        }
    }

    @Override
    public void startRead(RecordSender recordSender) {
        Object fromPK = this.lastPk;
        do {
            List<Object> paramList = new ArrayList<>(2);
            StringBuilder sql = new StringBuilder(128);
            // The first selected column must be the primary key, because each row's pk is taken
            // from row.get(0) and is also what the order by and resume condition use.
            sql.append("select top ").append(ArchiveConstant.CROSS_PAGE_SIZE).append(" ").append(this.columnFields);
            sql.append(" from ").append(this.tranTable);
            if (fromPK != null) {
                //条件
                sql.append(" where ").append(this.pkField);
                if (isLang) {
                    // Inclusive for language tables, so rows that share the boundary key with the
                    // previous page are not skipped; they may therefore be sent a second time.
                    sql.append(" >= ?");
                } else {
                    sql.append(" > ?");
                }
                paramList.add(fromPK);
            }
            sql.append(" order by ").append(this.pkField).append(" asc ");
            String s = ArchiveUtil.wrapSQL(sql.toString(), false, true);
            // Counts the rows in this page. A full page triggers another query, even if that query
            // then returns nothing.
            AtomicInteger finalSize = new AtomicInteger();
            try (
                    DataSet dataSet = DB.queryDataSet("CrossDataReader", configuration.getFromRoute(), s, paramList.toArray());
            ) {
                for (Row row : dataSet) {
                    RowRecord rowRecord = new RowRecord(columnLength);
                    if (isLang) {
                        // pkidPosition is 1-based, so subtracting one gives the row index; for
                        // example fields "fid,fpkid,flocaleid" give position 2 and read
                        // row.get(1).
                        rowRecord.setPkId(row.get(pkidPosition - 1));
                    }
                    Object pk = row.get(0);
                    // Updated on every row, so after the loop it holds the last key of the page,
                    // which the next query resumes from.
                    fromPK = pk;
                    rowRecord.setPk(pk);
                    rowRecord.setColumn(0, pk);
                    rowRecord.setIndex(splitTaskEntity.getIndex());
                    for (int i = 1; i < columnLength; i++) {
                        rowRecord.setColumn(i, row.get(i));
                    }
                    recordSender.sendToWriter(rowRecord);
                    finalSize.getAndIncrement();
                }
            }
            if (finalSize.get() < ArchiveConstant.CROSS_PAGE_SIZE) {
                break;
            }
        } while (true);
    }
}
