package eldevan;

import java.util.HashMap;
import java.util.Map;

/**
 * The named attributes of an application's configuration, as the host hands them to a connector.
 */
public class ConnectorConfig {

	private Map<String,Object> attributes = new HashMap<String,Object>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public String getString(String name) {
		return (String) getAttribute(name);
	}
}
