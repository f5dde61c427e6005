package eldevan;

/**
 * The object named in an operation does not exist.
 */
public class ObjectNotFoundException extends ConnectorException {

	public ObjectNotFoundException() {
		super();
	}

	public ObjectNotFoundException(Throwable cause) {
		super(cause);
	}
}
