package kd.bos.archive.exception;

import java.lang.reflect.InvocationTargetException;

/**
 * Turns any failure into an unchecked exception the caller can throw.
 */
public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/**
	 * Reflective calls report the real failure inside InvocationTargetException, so that layer is
	 * removed first; an unchecked exception is then returned as it is.
	 */
	public static RuntimeException wrap(Throwable e) {
		Throwable t = e;
		// Unwraps nested layers, stopping at one that has no target.
		while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		return asRuntimeException(t);
	}

	/**
	 * Only builds the exception; the caller throws it.
	 */
	public static ArchiveException wrap(String message) {
		return new ArchiveException(message);
	}

	public static RuntimeException asRuntimeException(Throwable e) {
		// Returned as it is, so its type and stack survive. Checked exceptions and Errors are both
		// wrapped in ArchiveException.
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new ArchiveException(e);
	}

	public static ArchiveException asRuntimeException(String message, Throwable cause) {
		return new ArchiveException(message, cause);
	}
}
