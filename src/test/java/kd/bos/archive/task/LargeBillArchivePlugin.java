package kd.bos.archive.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.framework.plugin.EntityArchivePlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * A custom archive rule in the shape of framework/demo/DemoEntityArchivePlugin: the test bills of 30 or more.
 */
public class LargeBillArchivePlugin implements EntityArchivePlugin<Long> {

	@Override
	public Iterator<Long> queryEntityIds() {
		List<Long> ids = new ArrayList<>();
		// The ids are copied into a list because the DataSet closes when the try ends. An iterator
		// reading it lazily would read after the close.
		try (DataSet ds = ORM.create().queryDataSet("LargeBillArchivePlugin", "test_archive_bill", "id",
				new QFilter[] {new QFilter("amount", ">=", 30)})) {
			for (Row row : ds) {
				ids.add(row.getLong("id"));
			}
		}
		return ids.iterator();
	}
}
