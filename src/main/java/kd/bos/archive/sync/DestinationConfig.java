package kd.bos.archive.sync;

/**
 * Where archive sync writes: the JDBC url of the destination database and its credentials. User name and
 * password stay empty when the settings leave them out, because the JDBC connect properties take no null.
 */
public class DestinationConfig {

	/**
	 * Null until set. Unlike user name and password, it has no empty default.
	 */
	private String jdbcUrl;

	private String username = "";

	private String password = "";

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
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
