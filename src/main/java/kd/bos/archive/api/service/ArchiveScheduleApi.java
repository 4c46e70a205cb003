package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.dto.ArchiveSchedule;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.annotation.SdkPublic;

/**
 * Manages archive schedules by the id of their bos_cbs_archi_schema record.
 */
@SdkPublic
public interface ArchiveScheduleApi {

	/**
	 * Adds a disabled archive schedule running the rules on the plan.
	 */
	ArchiveSchedule add(String name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities);

	/**
	 * As the String form, with a name per language.
	 */
	ArchiveSchedule add(LocaleString name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities);

	List<ArchiveSchedule> findAll();

	ArchiveSchedule find(long id);

	/**
	 * Deletes a disabled schedule whose tasks have ended.
	 */
	void delete(long id);

	/**
	 * add creates schedules disabled, and this call is what enables them.
	 */
	void enable(long id);

	/**
	 * Needed before update or delete, which apply only to disabled schedules.
	 */
	void disable(long id);

	/**
	 * The updates apply to disabled schedules only.
	 */
	void update(long id, String name);

	void update(long id, LocaleString name);

	void update(long id, ArchivePlan archivePlan);

	void update(long id, List<ArchiveRule> archiveRuleEntities);

	/**
	 * Applies all three changes at once, under the same rule as the single updates.
	 */
	void update(long id, String name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities);

	void update(long id, LocaleString name, ArchivePlan archivePlan, List<ArchiveRule> archiveRuleEntities);

	/**
	 * Runs a failed or interrupted archive task again.
	 */
	void retry(long taskId);

}
