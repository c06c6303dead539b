/*
 * Unchecked exception type offering the four standard RuntimeException constructors.
 */
package exception;

public class Raml2ConnectorException extends RuntimeException {
    public Raml2ConnectorException() {
        super();
    }

    public Raml2ConnectorException(String message) {
        super(message);
    }

    public Raml2ConnectorException(Throwable cause) {
        super(cause);
    }

    public Raml2ConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
