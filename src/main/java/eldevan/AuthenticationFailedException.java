package eldevan;

/**
 * The credentials given were not accepted.
 */
public class AuthenticationFailedException extends ConnectorException {
}
