package kd.bos.archive.sync;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a call again after a failure, waiting between attempts.
 */
public final class RetryUtil {

	private static final Logger LOG = LoggerFactory.getLogger(RetryUtil.class);

	private RetryUtil() {
	}

	/**
	 * Makes at most retryTimes attempts (at least one). The first wait is sleepMillis; with exponential each
	 * further wait doubles, so 9 attempts from 1000 ms wait 1 s, 2 s, ... 128 s. The last failure is thrown.
	 * An interrupt during a wait stops the retries and throws the last failure with the interrupt flag set.
	 */
	public static <T> T executeWithRetry(Callable<T> callable, int retryTimes, long sleepMillis, boolean exponential)
			throws Exception {
		// A retryTimes of zero or less still gives one attempt.
		int attempts = Math.max(retryTimes, 1);
		long wait = sleepMillis;
		for (int attempt = 1; ; attempt++) {
			try {
				return callable.call();
			} catch (Exception e) {
				if (attempt >= attempts) {
					throw e;
				}
				LOG.warn("attempt {} of {} failed, retrying in {} ms: {}", attempt, attempts, wait, e.toString());
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw e;
				}
				if (exponential) {
					// The wait is not capped. From 1000 ms the tenth wait would be 512 s.
					wait *= 2;
				}
			}
		}
	}
}
