package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.dataentity.entity.LocaleString;
import kd.sdk.annotation.SdkPublic;

/**
 * Manages archive databases. The ids are those of bos_cbs_archi_database.
 */
@SdkPublic
public interface ArchiveDatabaseApi {

	/**
	 * Adds an archive database on the given MC archive database key, in the default group.
	 */
	ArchiveDatabase add(String name, String archiveRouteKey);

	/**
	 * As the String form, with a name per language.
	 */
	ArchiveDatabase add(LocaleString name, String archiveRouteKey);

	/**
	 * Adds an archive database in the group rule with the given number, or in the default group
	 * when there is none.
	 */
	ArchiveDatabase add(String name, String archiveRouteKey, String groupNumber);

	/**
	 * As the String form: with no group rule of that number, the database goes to the default
	 * group.
	 */
	ArchiveDatabase add(LocaleString name, String archiveRouteKey, String groupNumber);

	List<ArchiveDatabase> findAll();

	ArchiveDatabase find(long id);

	/**
	 * Deletes an archive database that no archive rule references and that holds no data.
	 */
	void delete(long id);

	void updateName(long id, String name);

	void updateName(long id, LocaleString name);

}
