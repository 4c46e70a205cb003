/*
 * Holds a raw indicesfields string for an entity alongside a cleaned array of property names.
 */
package kd.bos.archive.entity;

import java.util.ArrayList;
import java.util.List;

public class ArchiveIndexConfigEntity {
	private long id;
	private String entitynumber;
	private String indicesfields;
	private String[] indicesProperties;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getIndicesfields() {
		return indicesfields;
	}

	public void setIndicesfields(String indicesfields) {
		this.indicesfields = indicesfields;
	}

	public String[] getIndicesProperties() {
		return indicesProperties;
	}

	public void setIndicesProperties(String[] indicesProperties) {
		// Nulls and blank entries are dropped and the rest are trimmed, so {" a ", null, ""}
		// becomes {"a"}. A null array is stored as null, and the string field is not derived from
		// the array.
		if (indicesProperties != null) {
			List<String> fs = new ArrayList<>(indicesProperties.length);
			for (String f : indicesProperties) {
				if (f == null) {
					continue;
				}
				f = f.trim();
				if (f.length() == 0) {
					continue;
				}
				fs.add(f);
			}
			indicesProperties = fs.toArray(new String[fs.size()]);
		}
		this.indicesProperties = indicesProperties;
	}

}
