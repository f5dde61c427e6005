package eldevan;

/**
 * The object to create exists already.
 */
public class ObjectAlreadyExistsException extends ConnectorException {
}
