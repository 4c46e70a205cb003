/*
 * Demo entity archive plugin that selects records of one entity whose bringdate falls in 2020 and
 * hands their IDs to the archive engine. queryEntityIds queries with the field from getPrimaryKey
 * and the filters from getQFilters, copies every ID into memory and returns an iterator over that
 * list. callScheduleInfo uses a JUnit assertion to check that the loaded task is in the executing
 * state.
 */
package kd.bos.archive.framework.demo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.junit.Assert;

public class DemoEntityArchivePlugin implements EntityArchivePlugin {
    /**
     * Entity number used both for the ORM query and for looking up the primary key field name.
     */
    final static  String entityNumber = "bos_archi_show_1";


    /**
     * @return 待归档的实体ID
     */
    @Override
    public Iterator<Long> queryEntityIds() {
        List<Long> list = new ArrayList<>();
        try (
                DataSet ds = ORM.create().queryDataSet("DemoEntityArchivePlugin", entityNumber, getPrimaryKey(), getQFilters());
        ) {
            // Every ID is read from the column fid, and the try block closes the DataSet before
            // the list is returned.
            for (Row d : ds) {
                list.add(d.getLong("fid"));
            }
        }

        return list.iterator();
    }


    /**
     * 任务调度信息
     */
    @Override
    public void callScheduleInfo(String entityName, long taskId, long scheduleId, String archiveRoute) {
        ArchiveTaskEntity archiveTaskEntity = ArchiveTaskRepository.get().loadTask(taskId);
        // Throws AssertionError when the task is not executing at the time the schedule info is
        // delivered.
        Assert.assertTrue(archiveTaskEntity.getTaskstatus() == ArchiveTaskStatusEnum.EXECUTING);
    }

    /**
     * 获取主键字段名
     */
    String getPrimaryKey() {
        return ORM.create().getDataEntityType(entityNumber).getPrimaryKey().getName();
    }

    /**
     * 获取过滤条件
     */
    QFilter[] getQFilters() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<QFilter> qFilterList = new ArrayList<>(16);
        try {
            Date start, end;
            start = format.parse("2020-01-01 00:00:00");
            end = format.parse("2020-12-31 23:59:59");
            // The range is half-open: records from 2020-01-01 00:00:00 inclusive up to 2020-12-31
            // 23:59:59 exclusive, so a record stamped exactly at that last second is left out.
            QFilter qFilter1 = new QFilter("bringdate", ">=", start);
            QFilter qFilter2 = new QFilter("bringdate", "<", end);
            qFilterList.add(qFilter1);
            qFilterList.add(qFilter2);
        } catch (ParseException e) {
        }
        return qFilterList.toArray(new QFilter[0]);
    }
}
