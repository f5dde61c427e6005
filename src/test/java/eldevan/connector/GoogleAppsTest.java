package eldevan.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectNotFoundException;

import googleapps.GoogleAppsServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives GoogleApps as a host does, against the Google Apps stand-in on a free port.
 */
public class GoogleAppsTest {

	private static GoogleAppsServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = new GoogleAppsServer(0, "admin@example.com", "secret");
		System.setProperty("googleapps.url", "http://127.0.0.1:" + server.getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
		System.clearProperty("googleapps.url");
	}

	private static ConnectorConfig config(String password) {
		ConnectorConfig config = new ConnectorConfig();
		config.setAttribute("email", "admin@example.com");
		config.setAttribute("password", password);
		config.setAttribute("domain", "example.com");
		return config;
	}

	private static GoogleApps connector(String objectType, ConnectorConfig config) {
		GoogleApps connector = new GoogleApps(config, null);
		connector.setObjectType(objectType);
		return connector;
	}

	private static GoogleApps connector(String objectType) {
		return connector(objectType, config("secret"));
	}

	/** Items to set, from name and value pairs. */
	private static List<Item> items(Object... nameValues) {
		List<Item> items = new ArrayList<Item>();
		for(int i = 0; i < nameValues.length; i += 2){
			items.add(new Item((String) nameValues[i], Item.Operation.Set, nameValues[i + 1]));
		}
		return items;
	}

	private static void createAccount(String name, Object... more) {
		List<Item> items = items(GoogleApps.ATTR_GIVENNAME, "Given", GoogleApps.ATTR_FAMILYNAME, "Family",
			GoogleApps.ATTR_PASSWORD, "pw-" + name);
		items.addAll(items(more));
		connector("account").create(name, items);
	}

	private static List<Map<String,Object>> iterate(String objectType, Filter filter) {
		return iterate(connector(objectType), filter);
	}

	private static List<Map<String,Object>> iterate(GoogleApps connector, Filter filter) {
		List<Map<String,Object>> objects = new ArrayList<Map<String,Object>>();
		for(Iterator<Map<String,Object>> it = connector.iterate(filter); it.hasNext();){
			objects.add(it.next());
		}
		return objects;
	}

	private static Map<String,Object> find(List<Map<String,Object>> objects, String key, String value) {
		for(Map<String,Object> object : objects){
			if(value.equals(object.get(key))) return object;
		}
		return null;
	}

	@Test
	public void testConnectionSignsIn() {
		connector("account").testConnection();
	}

	@Test
	public void supportsAccountsAndGroups() {
		GoogleApps connector = connector("account");
		assertTrue(connector.getSupportedObjectTypes().containsAll(Arrays.asList("account", "group")));
		assertTrue(connector.getSupportedFeatures("account").contains(Connector.Feature.SET_PASSWORD));
	}

	@Test
	public void iteratesAccounts() {
		createAccount("iter1");
		List<Map<String,Object>> accounts = iterate("account", null);
		assertEquals("Given", find(accounts, GoogleApps.ATTR_USERID, "iter1").get(GoogleApps.ATTR_GIVENNAME));
		assertEquals(true, find(accounts, GoogleApps.ATTR_USERID, "admin").get(GoogleApps.ATTR_ADMINP));
	}

	@Test
	public void iteratesWithUserIdFilter() {
		createAccount("filtered");
		Filter term = new Filter(GoogleApps.ATTR_USERID, Filter.Operator.EQ, "filtered");
		GoogleApps connector = connector("account");
		List<Map<String,Object>> accounts = iterate(connector, new Filter(Collections.singletonList(term)));
		assertEquals(1, accounts.size());
		assertEquals("filtered", accounts.get(0).get(GoogleApps.ATTR_USERID));
		// A new listing on the same connector starts from the first user.
		assertTrue(find(iterate(connector, null), GoogleApps.ATTR_USERID, "admin") != null);
	}

	@Test
	public void iteratesGroups() {
		connector("group").create("iterated", items(GoogleApps.GROUP_ATTR_NAME, "Iterated"));
		Map<String,Object> group = find(iterate("group", null), GoogleApps.GROUP_ATTR_EMAIL, "iterated");
		assertEquals("Iterated", group.get(GoogleApps.GROUP_ATTR_NAME));
	}

	@Test
	public void createsReadsAndAuthenticatesAccount() {
		connector("group").create("staff", items(GoogleApps.GROUP_ATTR_NAME, "Staff"));
		createAccount("jdoe", "quota", 2048, GoogleApps.ATTR_NICKNAME, "johnny", GoogleApps.ATTR_GROUPS, "Staff",
			GoogleApps.ATTR_ADMINP, "Y");
		Map<String,Object> account = connector("account").read("jdoe");
		assertEquals("Family", account.get(GoogleApps.ATTR_FAMILYNAME));
		assertEquals(Arrays.asList("johnny"), account.get(GoogleApps.ATTR_NICKNAME));
		assertEquals(Arrays.asList("staff"), account.get(GoogleApps.ATTR_GROUPS));
		assertEquals(true, account.get(GoogleApps.ATTR_ADMINP));
		assertEquals("jdoe", connector("account").authenticate("jdoe", "pw-jdoe").get(GoogleApps.ATTR_USERID));
	}

	@Test
	public void createsReadsAndUpdatesGroup() {
		GoogleApps groups = connector("group");
		groups.create("sales", items(GoogleApps.GROUP_ATTR_NAME, "Sales", GoogleApps.GROUP_ATTR_DESCRIPTION, "Sells"));
		assertEquals("Sells", groups.read("sales").get(GoogleApps.GROUP_ATTR_DESCRIPTION));
		groups.update("sales", items(GoogleApps.GROUP_ATTR_NAME, "Sales EU", GoogleApps.GROUP_ATTR_DESCRIPTION, "Sells more"));
		Map<String,Object> group = groups.read("sales");
		assertEquals("Sales EU", group.get(GoogleApps.GROUP_ATTR_NAME));
		assertEquals("Sells more", group.get(GoogleApps.GROUP_ATTR_DESCRIPTION));
	}

	@Test
	public void updateAddsAndRemovesGroupMembership() {
		connector("group").create("team", items());
		createAccount("member");
		GoogleApps accounts = connector("account");
		accounts.update("member", Arrays.asList(new Item(GoogleApps.ATTR_GROUPS, Item.Operation.Add, "Team")));
		assertEquals(Arrays.asList("team"), accounts.read("member").get(GoogleApps.ATTR_GROUPS));
		accounts.update("member", Arrays.asList(new Item(GoogleApps.ATTR_GROUPS, Item.Operation.Remove, "Team")));
		assertEquals(Arrays.asList(), accounts.read("member").get(GoogleApps.ATTR_GROUPS));
	}

	@Test
	public void deletesAccountAndGroup() {
		createAccount("leaver");
		connector("account").delete("leaver", null);
		connector("group").create("gone", items());
		connector("group").delete("gone", null);
		for(String[] object : new String[][] {{"account", "leaver"}, {"group", "gone"}}){
			try{
				connector(object[0]).read(object[1]);
				fail(object[1] + " still there");
			}catch(ObjectNotFoundException e){
			}
		}
	}

	@Test
	public void disablesAndEnablesAccount() {
		createAccount("sleeper");
		GoogleApps accounts = connector("account");
		accounts.disable("sleeper", null);
		assertEquals(true, accounts.read("sleeper").get("*disabled*"));
		accounts.enable("sleeper", null);
		assertEquals(false, accounts.read("sleeper").get("*disabled*"));
	}

	@Test
	public void setPasswordChangesSignIn() {
		createAccount("forgetful");
		GoogleApps accounts = connector("account");
		accounts.setPassword("forgetful", "n3w-Pass", null, null, null);
		assertEquals("forgetful", accounts.authenticate("forgetful", "n3w-Pass").get(GoogleApps.ATTR_USERID));
	}

	@Test
	public void refusesWhatGoogleRefuses() {
		createAccount("twice");
		Runnable[] calls = {
			() -> connector("account", config("wrong")).testConnection(),
			() -> connector("account", config("wrong")).iterate(null),
			() -> connector("account", config("wrong")).read("admin"),
			() -> createAccount("twice"),
		};
		for(Runnable call : calls){
			try{
				call.run();
				fail();
			}catch(ConnectorException e){
			}
		}
		try{
			connector("account").read("nobody");
			fail();
		}catch(ObjectNotFoundException e){
		}
		try{
			connector("account").authenticate("twice", "wrong");
			fail();
		}catch(ObjectNotFoundException e){
		}
	}

	@Test
	public void iteratesEachAccountOnceAcrossPages() {
		List<String> created = new ArrayList<String>();
		for(int i = 0; i < 120; i++){
			created.add(String.format("page%03d", i));
			createAccount(created.get(i));
		}
		// A single term other than UserID EQ lists every page too.
		Filter other = new Filter(Collections.singletonList(new Filter(GoogleApps.ATTR_GIVENNAME, Filter.Operator.EQ, "Given")));
		for(Filter filter : new Filter[] {null, other}){
			List<String> seen = new ArrayList<String>();
			for(Map<String,Object> account : iterate("account", filter)){
				seen.add((String) account.get(GoogleApps.ATTR_USERID));
			}
			assertEquals(new HashSet<String>(seen).size(), seen.size());
			assertTrue(seen.containsAll(created));
		}
		// A failure while loading a later page ends the listing with an error, not as complete.
		ConnectorConfig config = config("secret");
		Iterator<Map<String,Object>> it = connector("account", config).iterate(null);
		for(int i = 0; i < 100; i++){
			it.next();
		}
		config.setAttribute("password", "revoked");
		try{
			it.hasNext();
			fail();
		}catch(ConnectorException e){
		}
	}

	@Test
	public void encryptedPasswordSignsInWithPlainPassword() {
		createAccount("hashed", "encrypt", "Y");
		assertEquals("hashed", connector("account").authenticate("hashed", "pw-hashed").get(GoogleApps.ATTR_USERID));
	}

	@Test
	public void groupsGivenAsListAndAsStringAreJoined() {
		connector("group").create("alpha", items());
		connector("group").create("beta", items());
		createAccount("joiner", GoogleApps.ATTR_GROUPS, new ArrayList<String>(Arrays.asList("alpha")),
			GoogleApps.ATTR_GROUPS, "beta");
		List<?> groups = (List<?>) connector("account").read("joiner").get(GoogleApps.ATTR_GROUPS);
		assertEquals(new HashSet<Object>(Arrays.asList("alpha", "beta")), new HashSet<Object>(groups));
	}
}
