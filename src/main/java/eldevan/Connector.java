package eldevan;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A connector that the identity management host loads to read and change the objects of one
 * application.
 */
public interface Connector {

	/**
	 * The optional operations, one a constant, that a connector may offer for an object type.
	 */
	public enum Feature {
		CREATE,
		UPDATE,
		DELETE,
		ENABLE,
		DISABLE,
		SET_PASSWORD,
		AUTHENTICATE
	}

	public void close();

	public void testConnection();

	public List<String> getSupportedObjectTypes();

	public List<Feature> getSupportedFeatures(String objectType);

	public Iterator<Map<String,Object>> iterate(Filter filter);

	public Map<String,Object> read(String nativeIdentifier) throws ConnectorException;

	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException;

	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException;

	public Result delete(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException;

	public Result enable(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException;

	public Result disable(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException;

	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword, Date expiration, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException;

	public Map<String,Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException;
}
