/*
 * Runs the archive database calls against the real base route and checks what they store. Each
 * test starts from emptied database, rule and entity tables. The first test follows the route-key
 * suffix sequence through adds and a delete. The second shows which adds and deletes are refused
 * and with which message.
 */
package kd.bos.archive.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.archive.AccountContext;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.service.impl.ArchiveDatabaseApiImpl;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** The archive database calls, on the stored bos_cbs_archi_database records, and the rules they check. */
public class ArchiveDatabaseApiTest {

	/**
	 * The request context is set before any DB call; group rules are emptied once for the whole
	 * class, unlike the per-test tables below.
	 */
	@BeforeClass
	public static void cleanGroupRules() {
		AccountContext.set();
		DB.execute(DBRoute.base, "delete from t_cbs_archi_group_rule");
	}

	/**
	 * Emptying these before every test makes suffix allocation start at aa and makes the findAll
	 * counts exact.
	 */
	@Before
	public void clean() {
		for (String table : new String[] {"t_cbs_archi_database", "t_cbs_archi_config", "t_cbs_archi_entity"}) {
			DB.execute(DBRoute.base, "delete from " + table);
		}
	}

	@Test
	public void databasesAreAddedFoundRenamedAndDeleted() {
		ArchiveDatabaseApiImpl api = ArchiveDatabaseApiImpl.get();
		ArchiveDatabase a = api.add("Archive A", "arc1");
		ArchiveDatabase b = api.add("Archive B", "arc1", "no_such_group");
		// The route arc1 with suffix $aa gives route key arc1$aa and number ARC1_AA, the route
		// upper-cased and joined to the suffix with an underscore.
		assertEquals("ARC1_AA", a.getNumber());
		assertEquals("arc1$aa", a.getArchiveRouteKey());
		assertEquals("$ab", b.getLogicSuffix());
		assertEquals("arc1", b.getDatabase());
		assertEquals("1", b.getEnable());
		assertNotEquals(0L, a.getGroupId());
		assertEquals("an unknown group falls back to the default one", a.getGroupId(), b.getGroupId());
		assertEquals(2, api.findAll().size());

		api.updateName(a.getId(), "Archive A2");
		assertEquals("Archive A2", api.find(a.getId()).getName());
		assertEquals("arc1$aa", api.find(a.getId()).getArchiveRouteKey());

		api.delete(a.getId());
		List<ArchiveDatabase> left = api.findAll();
		assertEquals(1, left.size());
		assertEquals(b.getId(), left.get(0).getId());
		// b still holds $ab, and the new database gets $ac rather than the $aa freed by deleting
		// a.
		assertEquals("a suffix in use is skipped", "arc1$ac", api.add("Archive C", "arc1").getArchiveRouteKey());
		// These five take $ad through $ah, so the next add would reach $ai; the assertion expects
		// $aj.
		for (int i = 0; i < 5; i++) {
			api.add("Archive " + i, "arc1");
		}
		assertEquals("the step past ah skips the reserved ai", "arc1$aj", api.add("Archive J", "arc1").getArchiveRouteKey());
	}

	@Test
	public void addAndDeleteAreRefusedWhereTheRulesSaySo() {
		ArchiveDatabaseApiImpl api = ArchiveDatabaseApiImpl.get();
		assertRefused(() -> api.add("Not archive", "base"), "Archive route does not exist.");

		ArchiveDatabase used = api.add("Used by a rule", "arc1");
		// A config row whose fgroupid is the database id makes it referenced by a rule.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_config(fid, fentitynumber, fgroupid) values(?, ?, ?)",
				new Object[] {ID.genLongId(), "test_archive_bill", used.getId()});
		assertRefused(() -> api.delete(used.getId()), "Cannot delete as it is referenced by an archiving rule.");

		ArchiveDatabase holding = api.add("Holding data", "arc1");
		// An entity row whose farchiveroute equals the route key counts as archived data held
		// there.
		DB.execute(DBRoute.base, "insert into t_cbs_archi_entity(fid, fentitynumber, farchiveroute) values(?, ?, ?)",
				new Object[] {ID.genLongId(), "test_archive_bill", holding.getArchiveRouteKey()});
		assertRefused(() -> api.delete(holding.getId()), "Cannot delete as archive data exists.");
		// The refused delete leaves the record in place with its name.
		assertEquals(holding.getName(), api.find(holding.getId()).getName());
	}

	/**
	 * Passes only when the call throws a RuntimeException whose message contains the text; the
	 * AssertionError from fail is not a RuntimeException, so a call that does not throw fails the
	 * test.
	 */
	static void assertRefused(Runnable call, String message) {
		try {
			call.run();
			fail("refused: " + message);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
