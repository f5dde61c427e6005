package eldevan;

/**
 * A failure of a connector operation.
 */
public class ConnectorException extends RuntimeException {

	public ConnectorException() {
		super();
	}

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(Throwable cause) {
		super(cause);
	}
}
