package eldevan;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the connectors: holds the configuration the host hands in and the object type it works on.
 */
public abstract class AbstractConnector implements Connector {

	protected ConnectorConfig config;
	protected String objectType;

	public AbstractConnector() {
	}

	public AbstractConnector(ConnectorConfig config, Log log) {
		this.config = config;
	}

	/**
	 * Sets the object type, such as "account" or "group", that the next operations work on.
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * @return a new modifiable list, empty, to which a connector adds its own types
	 */
	@Override
	public List<String> getSupportedObjectTypes() {
		return new ArrayList<String>();
	}
}
