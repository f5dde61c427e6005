import eldevan.ConnectorConfig;
import eldevan.Item;
import eldevan.connector.GoogleApps;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Does the host's part: configures GoogleApps, tests the connection, creates one account and
 * prints every account of the domain.
 * <p>
 * Arguments: admin email, admin password. Run with -Dgoogleapps.url=... to use the stand-in.
 */
public class GoogleAppsExample {

	public static void main(String[] args) {
		ConnectorConfig config = new ConnectorConfig();
		config.setAttribute("email", args[0]);
		config.setAttribute("password", args[1]);
		config.setAttribute("domain", args[0].substring(args[0].indexOf('@') + 1));
		GoogleApps connector = new GoogleApps(config, null);
		connector.setObjectType("account");
		connector.testConnection();
		connector.create("jsmith", Arrays.asList(
			new Item(GoogleApps.ATTR_GIVENNAME, Item.Operation.Set, "John"),
			new Item(GoogleApps.ATTR_FAMILYNAME, Item.Operation.Set, "Smith"),
			new Item(GoogleApps.ATTR_PASSWORD, Item.Operation.Set, "changeit1")));
		for(Iterator<Map<String,Object>> accounts = connector.iterate(null); accounts.hasNext();){
			System.out.println(accounts.next());
		}
	}
}
