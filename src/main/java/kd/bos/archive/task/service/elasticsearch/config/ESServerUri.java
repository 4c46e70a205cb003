package kd.bos.archive.task.service.elasticsearch.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Addresses and credentials of one ES cluster; callers fill the uri list with "http://ip:port".
 */
public class ESServerUri {

	/**
	 * Callers add to the returned live list; it is never replaced, so it is never null.
	 */
	private final List<String> uriList = new ArrayList<>();

	private String username;

	private String password;

	public List<String> getUriList() {
		return uriList;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
