package kd.bos.archive.exception;

/**
 * Unchecked failure raised by the archive engine itself, or a checked failure carried out of it.
 */
public class ArchiveException extends RuntimeException {

	/**
	 * Fixed, so serialized instances stay readable when the class is rebuilt.
	 */
	private static final long serialVersionUID = 2466270398105322916L;

	public ArchiveException(String message) {
		super(message);
	}

	public ArchiveException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString, as with RuntimeException(Throwable).
	 */
	public ArchiveException(Throwable cause) {
		super(cause);
	}
}
