/* Stand-in for the outside platform: thrown by the ORM for an entity name it doesn't know. */
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {

    public EntityNotExistsException(String message) {
        super(message);
    }
}
