/*
 * Drives RetryUtil.executeWithRetry with calls that fail a counted number of times. A call that
 * recovers returns the first success, and a call that never recovers rethrows the last attempt's
 * exception after exactly the allowed count.
 */
package kd.bos.archive.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The retries of a destination connection.
 */
public class RetryUtilTest {

	@Test
	public void callIsRetriedUntilItSucceeds() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The first two calls throw and the third returns, well inside the nine attempts allowed.
		String result = RetryUtil.executeWithRetry(() -> {
			if (calls.incrementAndGet() < 3) {
				throw new IllegalStateException("down");
			}
			return "up";
		}, 9, 1L, true);
		assertEquals("up", result);
		assertEquals(3, calls.get());
	}

	@Test
	public void lastFailureIsThrownAfterTheLastAttempt() {
		AtomicInteger calls = new AtomicInteger();
		try {
			RetryUtil.executeWithRetry(() -> {
				throw new IllegalStateException("attempt " + calls.incrementAndGet());
			}, 3, 1L, true);
			fail();
		} catch (Exception e) {
			// "attempt 3" proves the exception thrown is the last one, not the first.
			assertEquals("attempt 3", e.getMessage());
			assertEquals(3, calls.get());
		}
	}
}
