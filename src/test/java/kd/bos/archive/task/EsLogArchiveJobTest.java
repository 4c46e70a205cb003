package kd.bos.archive.task;

import static kd.bos.archive.task.ArchiveJobTest.ids;
import static kd.bos.archive.task.ArchiveJobTest.runSchedule;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonElement;

import elasticsearch.StandInServer;
import io.searchbox.core.Bulk;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.mapping.GetMapping;
import kd.bos.archive.AccountContext;
import kd.bos.archive.ArchiveManager;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.task.service.elasticsearch.config.ESClient;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * ARCHIVE and DATACLEAN of the daily log indices of a log entity (metadata/bos_log_test.entity.json) as the engine
 * runs them, against two Elasticsearch stand-ins named by the settings: the data centre's log cluster and the
 * archive cluster esarc. Of three daily indices, the two before the config's opdate bound match.
 */
public class EsLogArchiveJobTest {

	/**
	 * Compared as text against the archived index's mapping, so its exact form matters.
	 */
	private static final String MAPPINGS = "{\"_doc\":{\"properties\":{\"FId\":{\"type\":\"long\"},\"opname\":{\"type\":\"keyword\"}}}}";

	private StandInServer logCluster;

	private StandInServer archiveCluster;

	private ESClient logClient;

	private ESClient archiveClient;

	@Before
	public void setUp() throws Exception {
		AccountContext.set();
		logCluster = StandInServer.start(0);
		archiveCluster = StandInServer.start(0);
		// The engine reaches both clusters only through these two properties, so they are set
		// before the service starts.
		System.setProperty("dc.es.cluster", "localhost:" + logCluster.getPort());
		System.setProperty("dc.es.archive.esarc.cluster", "localhost:" + archiveCluster.getPort());
		logClient = client(logCluster);
		archiveClient = client(archiveCluster);
		String[] days = {"20240101", "20240102", "20240301"};
		// Day d gets 3 − d documents with ids (d + 1) × 100 + i: 101–103, then 201–202, then 301.
		for (int d = 0; d < days.length; d++) {
			String index = "log-dc1-t_log_test-" + days[d];
			logClient.execute(new CreateIndex.Builder(index).mappings(MAPPINGS).build());
			List<Index> docs = new ArrayList<>();
			for (int i = 1; i <= 3 - d; i++) {
				long id = (d + 1) * 100L + i;
				// The document id equals its FId.
				docs.add(new Index.Builder("{\"FId\":" + id + ",\"opname\":\"save " + id + "\"}").id(String.valueOf(id)).build());
			}
			logClient.execute(new Bulk.Builder().defaultIndex(index).defaultType("_doc").addAction(docs).build());
		}
		// Clears earlier tasks, entity counts and ES archive database rows, so farchivecount and
		// the first entry of loadESArchiveDatabaseList reflect only this run.
		for (String sql : new String[] {"delete from t_cbs_archi_task", "delete from t_cbs_archi_entity",
				"delete from t_cbs_archi_database where fdatabase_type = 'ES'"}) {
			DB.execute(DBRoute.base, sql);
		}
		ArchiveService.get().start();
	}

	@After
	public void tearDown() {
		ArchiveService.get().stop();
		logCluster.stop();
		archiveCluster.stop();
	}

	@Test
	public void archiveMovesTheMatchingDailyIndicesToTheArchiveCluster() throws Exception {
		ArchiveTaskEntity task = runSchedule(insertSchedule("0"));
		// 3 + 2 documents in the two January indices.
		assertEquals(5L, task.getTotalcount());
		assertEquals("log-dc1-t_log_test-20240301:1", indices(logClient));
		// An archived index gets "archive" and the route's a1 inserted after the prefix, so
		// log-dc1-t_log_test-20240101 becomes log-archive-dc1-a1-t_log_test-20240101.
		assertEquals("log-archive-dc1-a1-t_log_test-20240101:3,log-archive-dc1-a1-t_log_test-20240102:2", indices(archiveClient));
		assertEquals("101,102,103", search(archiveClient, "log-archive-dc1-a1-t_log_test-20240101", "FId"));
		assertEquals("save 201,save 202", search(archiveClient, "log-archive-dc1-a1-t_log_test-20240102", "opname"));
		assertEquals(MAPPINGS, archiveClient.execute(new GetMapping.Builder().addIndex("log-archive-dc1-a1-t_log_test-20240101").build())
				.getJsonObject().getAsJsonObject("log-archive-dc1-a1-t_log_test-20240101").get("mappings").toString());
		assertEquals("5", ids(DBRoute.base, "select farchivecount from t_cbs_archi_entity where fentitynumber = 'bos_log_test'"));
		// The archive database is recorded under the full route esarc$a1.
		assertEquals("esarc$a1", ArchiveManager.get().loadESArchiveDatabaseList().get(0).getArchiveroute());
	}

	@Test
	public void dataCleanDeletesTheMatchingDailyIndices() throws Exception {
		runSchedule(insertSchedule("1"));
		assertEquals("log-dc1-t_log_test-20240301:1", indices(logClient));
		// A data clean writes nothing to the archive cluster.
		assertEquals("", indices(archiveClient));
	}

	private static long insertSchedule(String movingType) {
		return ArchiveJobTest.insertSchedule("bos_log_test", "esarc$a1", "ES", movingType,
				"[{\"field\":\"opdate\",\"op\":\"<\",\"value\":\"2024-02-01\"}]", "bill");
	}

	private static ESClient client(StandInServer server) {
		ESClient client = new ESClient();
		client.createClient(Collections.singletonList("http://localhost:" + server.getPort()), "", "", false, 30000, false);
		return client;
	}

	/** index:docs.count of each index, by name. */
	private static String indices(ESClient client) throws Exception {
		List<String> rows = new ArrayList<>();
		// catIndices returns its rows under "result"; sorting makes the string independent of the
		// cluster's order.
		for (JsonElement row : client.catIndices("*").getJsonObject().getAsJsonArray("result")) {
			rows.add(row.getAsJsonObject().get("index").getAsString() + ":" + row.getAsJsonObject().get("docs.count").getAsString());
		}
		Collections.sort(rows);
		return String.join(",", rows);
	}

	private static String search(ESClient client, String index, String field) throws Exception {
		List<String> values = new ArrayList<>();
		// Sorting on FId fixes the order of the joined values.
		for (JsonElement hit : client.execute(new Search.Builder("{\"sort\":[{\"FId\":{\"order\":\"asc\"}}]}").addIndex(index).build())
				.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits")) {
			values.add(hit.getAsJsonObject().getAsJsonObject("_source").get(field).getAsString());
		}
		return String.join(",", values);
	}
}
