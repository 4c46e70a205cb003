package kd.bos.archive.task.service.elasticsearch.config;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.JestResult;
import io.searchbox.client.config.HttpClientConfig;
import io.searchbox.core.Cat;
import io.searchbox.indices.DeleteIndex;
import io.searchbox.indices.IndicesExists;

import org.apache.http.HttpHost;

/**
 * A Jest client for one ES cluster. createClient must be called before any request.
 */
public class ESClient {

	/**
	 * Null until createClient runs, and every request method below dereferences it.
	 */
	private JestClient client;

	/**
	 * Builds the client over the given servers, used in turn. When a user name is given, every request carries
	 * it (basic authentication, sent without waiting for a challenge); timeoutMillis applies to both connecting
	 * and reading.
	 */
	public void createClient(List<String> uriList, String username, String password, boolean multiThreaded,
			int timeoutMillis, boolean discoveryEnabled) {
		HttpClientConfig.Builder builder = new HttpClientConfig.Builder(uriList)
				.multiThreaded(multiThreaded)
				.connTimeout(timeoutMillis)
				.readTimeout(timeoutMillis)
				.discoveryEnabled(discoveryEnabled);
		if (username != null && !username.isEmpty()) {
			// Each uri must parse with HttpHost.create, so it has to carry scheme, host and port
			// as one string.
			builder.defaultCredentials(username, password)
					.preemptiveAuthTargetHosts(uriList.stream().map(HttpHost::create).collect(Collectors.toSet()));
		}
		JestClientFactory factory = new JestClientFactory();
		factory.setHttpClientConfig(builder.build());
		this.client = factory.getObject();
	}

	/**
	 * With Jest, transport failures surface as IOException, while HTTP error statuses come back
	 * only inside the result.
	 */
	public <T extends JestResult> T execute(Action<T> action) throws IOException {
		return client.execute(action);
	}

	/**
	 * Lists the indices matching the pattern ("_cat/indices"); the rows are the array under "result" of the
	 * returned JSON object.
	 */
	public JestResult catIndices(String pattern) throws IOException {
		return client.execute(new Cat.IndicesBuilder().addIndex(pattern).build());
	}

	public boolean indicesExists(String index) throws IOException {
		// A missing index gives a result that did not succeed, not an exception, so false means
		// absent or refused.
		return client.execute(new IndicesExists.Builder(index).build()).isSucceeded();
	}

	public JestResult deleteIndex(String index) throws IOException {
		// An error status, such as for a missing index, is returned in the result rather than
		// thrown.
		return client.execute(new DeleteIndex.Builder(index).build());
	}
}
