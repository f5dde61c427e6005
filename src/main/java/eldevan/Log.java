package eldevan;

/**
 * The host's logger as it is handed to a connector.
 */
public interface Log {
}
