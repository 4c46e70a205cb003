/* Stand-in for the outside platform: the platform SQL can't be translated to the requested dialect. */
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {
    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
