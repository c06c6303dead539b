package exception;

/**
 * Thrown when a property path segment cannot be read from the element it is applied to.
 */
public class InvalidPropertyException extends Raml2ConnectorException {
    /**
     * The message names both the failing segment and the element it was read from.
     */
    public InvalidPropertyException(Object element, String property, Throwable cause) {
        super(String.format("Invalid property '%s' for %s", property, element), cause);
    }
}
