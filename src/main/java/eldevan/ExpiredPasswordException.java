package eldevan;

/**
 * The password given has expired.
 */
public class ExpiredPasswordException extends ConnectorException {
}
