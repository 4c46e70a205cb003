package kd.bos.archive.api.dto;

import kd.sdk.annotation.SdkPublic;

/**
 * An archive rule (bos_cbs_archi_config) named in a schedule, by id; the number is used in
 * messages.
 */
@SdkPublic
public class ArchiveRule {
	/**
	 * The id decides which rule runs. The number only appears in messages, so a wrong number
	 * changes no behaviour.
	 */
	private long id;
	private String number;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
