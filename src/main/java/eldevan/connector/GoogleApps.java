/*
 * Connects an identity system to a hosted Google Apps domain, mapping the "account" and "group"
 * object types onto the user, nickname and group calls of an AppsForYourDomainClient and its
 * groups service. Almost every operation first rereads the admin email, password and domain from
 * config and builds a fresh client. Listing works in pages: iterate resets the paging state and
 * loads the first page through getObjectsMap, and the returned PagingIterator calls
 * IterateNextPage whenever a page runs dry, which reloads accounts starting at lastId. Groups
 * arrive in one request, and a lone UserID equality filter is served by read instead of a listing.
 * Service entries become attribute maps in fillAccount and fillGroup, both of which make further
 * service calls.
 */
package eldevan.connector;

import com.google.gdata.client.appsforyourdomain.AppsGroupsService;
import com.google.gdata.data.appsforyourdomain.AppsForYourDomainErrorCode;
import com.google.gdata.data.appsforyourdomain.AppsForYourDomainException;
import com.google.gdata.data.appsforyourdomain.generic.GenericEntry;
import com.google.gdata.data.appsforyourdomain.generic.GenericFeed;
import com.google.gdata.data.appsforyourdomain.provisioning.NicknameEntry;
import com.google.gdata.data.appsforyourdomain.provisioning.NicknameFeed;
import com.google.gdata.data.appsforyourdomain.provisioning.UserEntry;
import com.google.gdata.data.appsforyourdomain.provisioning.UserFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Paging state (pageIterator, lastId, _filter) and the two result maps live on the instance with
 * no synchronization, so a second iterate call on the same instance resets the paging of any
 * listing still in progress.
 */
public class GoogleApps extends AbstractConnector{
    
	/**
	 * Replaced by each operation that talks to the service; fillAccount and fillGroup use
	 * whichever client is current when they run.
	 */
	private AppsForYourDomainClient client;
	/**
	 * Taken from the current client; fillGroup reads this field directly, so callers must set it
	 * from the current client before calling fillGroup.
	 */
	private AppsGroupsService groupsService;
    
	/**
	 * These three are reread from config at the start of each operation rather than at
	 * construction, so a config change takes effect on the next call.
	 */
	private String adminEmail;
	private String adminPassword;
	private String domain;
    
	/**
	 * Iterator over the page being consumed. PagingIterator reads and replaces this field directly
	 * as pages are loaded.
	 */
	private Iterator<Map<String,Object>> pageIterator = null;
	/**
	 * Empty means no further page is to be fetched; otherwise it holds the user id of the last
	 * account read, which becomes the start point of the next page request. After a direct UserID
	 * lookup it holds the looked-up id.
	 */
	private String lastId="";
	/**
	 * Filter given to the latest iterate call, kept because later page loads reach getObjectsMap
	 * without a filter argument.
	 */
	private Filter _filter;
    
	/**
	 * Attributes 
	 */
    
	private static Log log = LogFactory.getLog(GoogleApps.class);
	/**
	 * Keys of the account attribute maps; create matches incoming item names against them
	 * case-insensitively.
	 */
	public static final String ATTR_USERID = "UserID";	
	public static final String ATTR_GIVENNAME = "GivenName";
	public static final String ATTR_FAMILYNAME = "FamilyName";
	public static final String ATTR_EMAIL = "Email";
	public static final String ATTR_GROUPS = "Groups";
	public static final String ATTR_NICKNAME = "Nickname";
	public static final String ATTR_ADMINP = "AdminPrivileges";
	public static final String ATTR_PASSWORD = "*password*";
	/**
	 * Keys of the group attribute maps built by fillGroup; create and update read only the name
	 * and description keys.
	 */
	public static final String GROUP_ATTR_NAME = "GroupName";
	public static final String GROUP_ATTR_EMAIL = "GroupEmail";
	public static final String GROUP_ATTR_DESCRIPTION = "GroupDescription";
	public static final String GROUP_ATTR_PERMISSION = "GroupPermission";
	public static final String GROUP_ATTR_ROLE = "GroupRole";
	public static final String GROUP_ATTR_OWNERS = "GroupOwners";
	public static final String GROUP_ATTR_SERVICES = "GroupServices";
	/**
	 * Storage for the object that are collected.
	 */
	private Map<String,Map<String,Object>> accounts;
	/**
	 * Like accounts, reused across calls and cleared at the start of each getObjectsMap call, so
	 * the map a caller got earlier is emptied and refilled by the next page load.
	 */
	private Map<String,Map<String,Object>> groups;
    
	/**
	 * Both constructors set up the same empty paging state and maps, so a connector starts with no
	 * listing in progress.
	 */
	public GoogleApps() throws Exception {
		super();
		pageIterator = null;
		this.lastId="";
		accounts = new HashMap<String,Map<String,Object>>();
		groups = new HashMap<String,Map<String,Object>>();
            
	}
    
	/**
	 * The eldevan.Log argument goes only to the superclass; this class's own debug and error
	 * output uses the static commons-logging log.
	 */
	public GoogleApps(ConnectorConfig config, eldevan.Log log) {
		super(config, log);
		pageIterator = null;
		this.lastId="";
		accounts = new HashMap<String,Map<String,Object>>();
		groups = new HashMap<String,Map<String,Object>>();
	}
    
    
	@Override
	public void close() {
		//do nothing
	}
    
	@Override
	public void testConnection() {        
		// Credentials come from config on each call. Any failure, including a missing or wrong
		// value, ends up as a ConnectorException carrying the underlying message.
		adminEmail = config.getString("email");
		adminPassword = config.getString("password");
		domain =config.getString("domain") ;
		try{
                
			if(log.isDebugEnabled()) log.debug("Before AppsForYourDomainClient");
			client = new AppsForYourDomainClient(adminEmail, adminPassword,domain);
			// The text before the first "@" of the admin email is used as the user id; with no "@"
			// the whole string is used. Retrieving the admin's own user proves both login and read
			// access.
			String uName[] = adminEmail.split("@");
			client.retrieveUser(uName[0]);
			if(log.isDebugEnabled()) log.debug("After AppsForYourDomainClient");
		}
		catch(Exception e){
			if(log.isErrorEnabled()) log.error("Error for TestConnection",e);
			throw new ConnectorException("Test Connection failed with message : \"" + e.getMessage() + "\".  Please check the connection details.");
		}
        
	}
    
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
    	// Every Feature value is reported for every object type, whatever objectType is passed.
    	return Arrays.asList(Connector.Feature.values());
    }
	@Override
	public List<String> getSupportedObjectTypes() {
		// Adds the two types this connector handles to the list from the superclass.
		List<String> types = super.getSupportedObjectTypes();
		types.add("group");
		types.add("account");
		return types;
	}
	/**
	 * Gets a Map of the objects that will be moved to the cache.
	 * 
	 * @return  Map<String,Map<String,Object>> accounts
	 * @throws Exception Exception occured while processing data
	 */
	private Map<String,Map<String,Object>> getObjectsMap() throws Exception {
            
		// Uses the stored filter, not a parameter, because IterateNextPage calls this method with
		// no filter to pass along.
		Filter filter = _filter;
            
		adminEmail = config.getString("email");
		adminPassword = config.getString("password");
		domain = config.getString("domain");
                
                
		if(log.isDebugEnabled())  log.debug("Before login");
		// A new client is built for every page, and groupsService is refreshed from it so that
		// fillGroup uses the same client.
		client = new AppsForYourDomainClient(adminEmail,		adminPassword,domain);
		if(log.isDebugEnabled()) log.debug("After login");                 
		groupsService = client.getGroupService();
            
                
		// Both maps are cleared before refilling, which is why the map returned on the previous
		// call is emptied too: the same instance is returned each time.
		this.accounts.clear();
		groups.clear();
		UserFeed uf ;
		UserEntry uEntry;
		Iterator usersEntryIterator;
		GenericFeed groupsFeed;
		GenericEntry gp;
		Iterator groupsEntryIterator;
		Map<String, Object> group;
                
		Map<String, Object> acct = null;
		if("account".equals(objectType)){
			if(filter!=null){
				List<Filter> filterList = filter.getFilters();
				// Only a filter with exactly one condition, on UserID with EQ, takes the direct
				// path. Any other filter falls through to the full paged listing below, so it does
				// not narrow which users are returned.
				if(filterList.size() == 1){
					if(filterList.get(0).getProperty().equals(ATTR_USERID) && filterList.get(0).getOp() == Filter.Operator.EQ){
						// When the lookup has already run, lastId is set and the cleared, empty map
						// is returned. The next page request therefore ends iteration after the one
						// direct lookup.
						if(!"".equals(lastId))
							return this.accounts;
						// read builds its own client and throws ObjectNotFoundException for an
						// unknown id, which propagates out of this method unchanged.
						this.accounts.put(filterList.get(0).getValue().toString(),read(filterList.get(0).getValue().toString()));
						lastId=filterList.get(0).getValue().toString();
						return this.accounts;
					}
				}
			}
			if(log.isDebugEnabled()) log.debug("Before retrieve page of users");
			if(lastId.equalsIgnoreCase("")){
				// A null start asks for the first page; later pages start at lastId, whose entry
				// is then returned again at the head of the page.
				uf = client.retrievePageOfUsers(null);

			}else{
				uf = client.retrievePageOfUsers(lastId);
				// A continuation page with fewer than two entries holds at most the already-read
				// user, so the listing is over: lastId is reset to empty and the cleared, empty
				// map is returned, which stops PagingIterator.
				if(uf.getEntries().size() < 2){
					lastId = "";
					return this.accounts;
				}else
					uf.getEntries().remove(0);//remove the last successfully read entry
			}
			if(log.isDebugEnabled()) log.debug("After retrieve page of users");
			String token;
			usersEntryIterator = uf.getEntries().iterator();
			while (usersEntryIterator.hasNext()) {
				uEntry = (UserEntry) usersEntryIterator.next();
                            
				// The user id is the last "/"-separated token of the entry id; for an id
				// "a/b/user1" countTokens gives 3 and the third token, "user1", is kept.
				StringTokenizer tokenizer = new StringTokenizer(uEntry.getId().toString(), "/");
				int last = tokenizer.countTokens();
				int count = 0;
				while (tokenizer.hasMoreTokens()) {
					token = tokenizer.nextToken();
					count++;
					if (count == last) {

						acct = this.fillAccount(uEntry, token);
						// lastId is overwritten per entry, so after the loop it holds the id of
						// the last entry on the page, the start point for the next page.
						lastId=token;
						this.accounts.put( token , acct);
					}
				}
                    
			}
			return accounts;
                
		}else if ("group".equals(objectType)){
			if(log.isDebugEnabled()) log.debug("Before retrieve all groups");
			// All groups come back from one request, and lastId stays empty, so IterateNextPage
			// loads no further group pages.
			groupsFeed = groupsService.retrieveAllGroups();
			if(log.isDebugEnabled()) log.debug("After retrieve all groups");
			groupsEntryIterator = groupsFeed.getEntries().iterator();
			while (groupsEntryIterator.hasNext()) {
				gp = (GenericEntry) groupsEntryIterator.next();
				group = fillGroup(gp);
				// Groups are keyed by their groupId property, which is also stored as the group's
				// email in fillGroup.
				groups.put(gp.getProperty("groupId"), group);
			}
			return groups;
		}else
			throw new ConnectorException("Unhandled object type: " + objectType);
	}
	/**
	 * Creates a user or Group based on 'objectType' value in application configuration
	 * @param nativeIdentifier : Identity for user or group
	 * @param items : List<Item> items-attributes of the user or group
	 * @return Result 
	 * @throws ConnectorException
	 * @throws ObjectAlreadyExistsException
	 */
	/*
	 * (non-Javadoc)
	 * @see eldevan.Connector#create(java.lang.String, java.util.List)
	 */
	@Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
		// The result is Committed on every path that returns; any failure is thrown as a
		// ConnectorException instead.
		Result result = new Result(Result.Status.Committed);
		/**
		 * Account creation attributes identity is given by nativeIdentifier
		 */
		String givenName,familyName,passwd,adminp,encrypt,name,gname,description;
		// Absent attributes stay as empty strings and are passed on as such; a quota of 0 means
		// none was given and selects the create calls without a quota.
		givenName = familyName = passwd = adminp = encrypt = name = gname = description = "";
		int quota = 0 ;
		List<String> group = new ArrayList<String>();
		List<String> nickname = new ArrayList<String>();
            
		/**
		 * Attributes to log in to application
		 */
		adminEmail = config.getString("email");
		adminPassword = config.getString("password");
		domain = config.getString("domain");
		try{
			if(log.isDebugEnabled()) log.debug("Before AppsForYourDomainClient");
			client = new AppsForYourDomainClient(adminEmail, adminPassword,domain);
			if(log.isDebugEnabled()) log.debug("After AppsForYourDomainClient");
			groupsService = client.getGroupService();
			/**
			 * When creating User with objectType as account    
			 */
			if("account".equals(objectType)){
                
				/**
				 * Iterate through items to make elements for creation of account
				 */
				for(Item item : items){
					// A String value adds one group to the list; a List value replaces whatever
					// was collected before, so a later List item drops earlier single groups.
					if(item.getName().equalsIgnoreCase(ATTR_GROUPS)){
						if ((item.getValue() instanceof String)){
							group.add((String) item.getValue());
						} 
						else
							group = (List<String>) item.getValue();
						if(log.isDebugEnabled()) log.debug("Group - "+group);
					}

					if(item.getName().equalsIgnoreCase(ATTR_GIVENNAME)){
						givenName = (String) item.getValue();
						if(log.isDebugEnabled()) log.debug("Givenname - "+givenName);
					}

					if(item.getName().equalsIgnoreCase(ATTR_FAMILYNAME)){
						familyName = (String) item.getValue();
						if(log.isDebugEnabled()) log.debug("Familyname - "+familyName);
					}
					if(item.getName().equalsIgnoreCase(ATTR_PASSWORD)){
						passwd = (String) item.getValue();
						if(log.isDebugEnabled()) log.debug("Password - ****");
					}
					if(item.getName().equalsIgnoreCase(ATTR_ADMINP)){
						adminp = (String)item.getValue();
						if(log.isDebugEnabled()) log.debug("Adminp - "+adminp);
					}
					if(item.getName().equalsIgnoreCase("quota")){
						// The quota must arrive as an Integer; any other type raises
						// ClassCastException, which the catch below wraps in a ConnectorException.
						quota = (Integer) item.getValue();
						if(log.isDebugEnabled()) log.debug("Quota - "+quota);
					}
					if(item.getName().equalsIgnoreCase("encrypt")){
						encrypt = (String) item.getValue();
						if(log.isDebugEnabled()) log.debug("Encrypt - "+encrypt);
					}
					if(item.getName().equalsIgnoreCase(ATTR_NICKNAME)){
						if((item.getValue() instanceof String) ){
							nickname.add((String)item.getValue());
							if(log.isDebugEnabled()) log.debug("Nickname - "+nickname);
						} else {
							nickname = (List<String>)item.getValue();
							if(log.isDebugEnabled()) log.debug("Nickname - "+nickname);
						}
					}
				}

                
				/**
				 * If quota is specified
				 */
				if(quota != 0){
					if(log.isDebugEnabled()) log.debug("Inside if(quota != 0)");
					if(encrypt.equalsIgnoreCase("Y")){
						if(log.isDebugEnabled()) log.debug("Inside if(encrypt.equalsIgnoreCase(Y))");
						//Hex-encoded SHA-1 hash of the password for Google Apps
						MessageDigest md =  MessageDigest.getInstance("SHA1") ;
						md.reset();
						// getBytes uses the platform default charset, so the hashed bytes depend
						// on that charset for non-ASCII passwords.
						byte[] buffer = passwd.getBytes();
						md.update(buffer);
						byte[] digest = md.digest();
                                
						String hexStr = "";
						for (int i = 0; i < digest.length; i++) {
							// Adding 0x100 forces three hex digits so substring(1) keeps two with
							// a leading zero; byte 0x0a gives 266, "10a", then "0a", and byte -1
							// gives 511, "1ff", then "ff". The 20-byte digest yields 40 hex
							// characters.
							hexStr += Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
						}
						if(log.isDebugEnabled()) log.debug("Before Create User with encryption and quota");
						// The hash is sent together with the hash function name "SHA-1" so the
						// service treats the password as already hashed.
						client.createUser(nativeIdentifier, givenName, familyName, hexStr, "SHA-1", quota );
						if(log.isDebugEnabled()) log.debug("After Create User with encryption and quota");
					}else{
						if(log.isDebugEnabled()) log.debug("Before Create User with quota");
						client.createUser(nativeIdentifier, givenName, familyName, passwd,quota);
						if(log.isDebugEnabled()) log.debug("After Create User with quota");
					}

				}else{                    
					if(encrypt.equalsIgnoreCase("Y")){
						if(log.isDebugEnabled()) log.debug("Inside if(encrypt.equalsIgnoreCase(Y))");
						//Hex-encoded SHA-1 hash of the password for Google Apps
						MessageDigest md =  MessageDigest.getInstance("SHA1") ;
						md.reset();
						byte[] buffer = passwd.getBytes();
						md.update(buffer);
						byte[] digest = md.digest();
                                
						String hexStr = "";
						for (int i = 0; i < digest.length; i++) {
							hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
						}
						if(log.isDebugEnabled()) log.debug("Before Create User with encryption");
						client.createUser(nativeIdentifier, givenName, familyName, hexStr,"SHA-1");
						if(log.isDebugEnabled()) log.debug("After Create User with encryption");
					} else{   
						if(log.isDebugEnabled()) log.debug("Before Create User");
						client.createUser(nativeIdentifier, givenName, familyName, passwd);
						if(log.isDebugEnabled()) log.debug("After Create User");
					}
				}
				/**
				 * To add Nickname to Google Apps
				 */
				for(int i = 0 ; i < nickname.size(); i++){
					client.createNickname(nativeIdentifier,nickname.get(i));	
				}
                    
				if(log.isDebugEnabled()) log.debug("Before adding account to groups");
				for(int i = 0 ; i < group.size() ; i++){
					// Group ids are lowercased before the member is added.
					groupsService.addMemberToGroup(group.get(i).toLowerCase(), nativeIdentifier);
				}
				if(log.isDebugEnabled()) log.debug("After adding account to groups");
				// Admin privilege is granted only for "Y" in any case; other values, including the
				// empty default, grant nothing.
				if(adminp.equalsIgnoreCase("Y")){
					client.addAdminPrivilege(nativeIdentifier);
				}
			}
			/**
			 * When creating group with objectType as group 
			 */
			else if("group".equals(objectType)){    
				name = "";
                    
				gname = "";
				description = "";
                    
				// Only the name and description items are read; any other item is ignored, and
				// missing ones pass as empty strings.
				for(Item item : items){
					name = item.getName();
					if(name.equalsIgnoreCase(GROUP_ATTR_NAME)){
						gname = (String) item.getValue();
					}
					if(name.equalsIgnoreCase(GROUP_ATTR_DESCRIPTION)){
						description = (String) item.getValue();
					}

				}
				// nativeIdentifier becomes the group id, and gname the display name.
				groupsService.createGroup(nativeIdentifier,gname,description,"Owner");
			}
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in Create ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured in Create ",e);
			throw new ConnectorException(e);
		}
		return result;
	}
    
	/**
	 * Fills a map corresponding to a Account. Map is fill from user details retrieved from google Apps.
	 * 
	 * @param user UserEntry object
	 * @param nativeIdentifier  userId of user to be retrieved.
	 * @return Map<String,Object> acct
	 * @throws AppsForYourDomainException
	 * @throws IOException
	 * @throws ServiceException
	 */
	public Map<String,Object> fillAccount(UserEntry user,String nativeIdentifier)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		// Each account map holds the id, names, admin flag, suspension state, nicknames and group
		// ids; filling it costs two more service requests per user, one for nicknames and one for
		// groups.
		Map<String,Object> acct = new HashMap<String,Object>();
		NicknameFeed retrievedNicknameFeed;
            
		ArrayList groupIds;
        
		acct.put(ATTR_USERID , nativeIdentifier);
		acct.put(ATTR_GIVENNAME , user.getName().getGivenName());
		acct.put(ATTR_FAMILYNAME , user.getName().getFamilyName());
		acct.put(ATTR_ADMINP,user.getLogin().getAdmin());
		// Suspension is exposed under the "*disabled*" key.
		acct.put("*disabled*",user.getLogin().getSuspended());
            
		retrievedNicknameFeed = client.retrieveNicknames(nativeIdentifier);
		List <String> nicknames = new ArrayList<String>();
		Iterator nicknameIterator = retrievedNicknameFeed.getEntries().iterator();
		while(nicknameIterator.hasNext()){
			nicknames.add( ((NicknameEntry) nicknameIterator.next()).getNickname().getName());
		}
		acct.put(ATTR_NICKNAME, nicknames);
                
		GenericFeed groupsFeed;
		Iterator groupsEntryIterator;
		// Refreshes groupsService from the current client so the group lookup uses the same
		// session as the nickname lookup.
		groupsService = client.getGroupService();
		if(log.isDebugEnabled()) log.debug("Before retrieve groups");
		groupsFeed = groupsService.retrieveGroups(nativeIdentifier,true);
		if(log.isDebugEnabled()) log.debug("After retrieve groups");
		// Holds the groupId property of each group returned for this user.
		groupIds = new ArrayList();
		groupsEntryIterator = groupsFeed.getEntries().iterator();
		while (groupsEntryIterator.hasNext()) {
			groupIds.add(((GenericEntry) groupsEntryIterator.next()).getProperty("groupId"));
		}
		acct.put(ATTR_GROUPS, groupIds);
		return acct;
	}
	/**
	 * Fills a map corresponding to a Group. Map is fill from group details retrieved from google Apps.
	 * 
	 * @param gp GenericEntry object
	 * @return Map<String,Object> grp
	 * @throws AppsForYourDomainException
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws ServiceException
	 */
	public Map<String,Object> fillGroup (GenericEntry gp)
		throws AppsForYourDomainException, MalformedURLException, IOException,ServiceException
	{       
		// Group map fields come straight from the entry's properties; any property the entry lacks
		// is stored as whatever getProperty returns for it.
		Map<String,Object> grp = new HashMap<String,Object>();
                
		grp.put(GROUP_ATTR_NAME, gp.getProperty("groupName"));
		grp.put(GROUP_ATTR_EMAIL,gp.getProperty("groupId"));
		grp.put(GROUP_ATTR_DESCRIPTION,gp.getProperty("description"));
		grp.put(GROUP_ATTR_PERMISSION,gp.getProperty("emailPermission"));
		grp.put(GROUP_ATTR_ROLE,gp.getProperty("role"));
		grp.put(GROUP_ATTR_SERVICES, gp.getProperty("apps"));
                
		// Uses the groupsService field as it stands, so it must already come from the current
		// client; getObjectsMap and read set it before calling.
		GenericFeed groupOwnersFeed = groupsService.retreiveGroupOwners(gp.getProperty("groupId"));
		Iterator groupsOwnerIterator = groupOwnersFeed.getEntries().iterator();
		ArrayList groupOwners = new ArrayList();
		while (groupsOwnerIterator.hasNext()) {
			groupOwners.add(((GenericEntry) groupsOwnerIterator.next()).getProperty("email"));
		}
		grp.put(GROUP_ATTR_OWNERS, groupOwners);
		if(log.isDebugEnabled()) log.debug("Domain has these groups:\n" + grp.toString());
		return grp;
	}
	/**
	 * Reads/Retrieves a user/Group based on 'objectType' value in application configuration
	 * @param nativeIdentifier : Identity for user or group
	 * @return Map<String,Object> object
	 * @throws ConnectorException
	 */
	@Override
	public Map<String, Object> read(String nativeIdentifier) throws ConnectorException {
		// Stays null when objectType is neither "account" nor "group".
		Map<String,Object> obj = null;
		UserEntry user ;
		try{                
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			if(log.isDebugEnabled()) log.debug("Before login");
			client = new AppsForYourDomainClient(adminEmail,		adminPassword,domain);
			if("account".equals(objectType)){
				if(log.isDebugEnabled()) log.debug("After login, before retrieve user");
				// For accounts, the identifier is the user id without a domain.
				user =  client.retrieveUser(nativeIdentifier);
				if(log.isDebugEnabled()) log.debug("After retrieve user");
				obj = fillAccount(user, nativeIdentifier);
			}
			else if("group".equals(objectType)){	           
				GenericEntry gp;
				groupsService = client.getGroupService();
				gp = groupsService.retrieveGroup(nativeIdentifier);
				obj = fillGroup(gp);
			}                
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in read ",e);
			// Only the EntityDoesNotExist error becomes ObjectNotFoundException; other service
			// errors become a ConnectorException with just the message.
			if (e.getErrorCode() == AppsForYourDomainErrorCode.EntityDoesNotExist) {
				throw new ObjectNotFoundException();
			} else {
				throw new ConnectorException(e.getMessage());
			}
		}catch(ServiceException e){
			// Service, I/O and other exceptions become ConnectorException. read returns null for
			// an unknown object type.
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}
		return obj;
	}
    
	/**
	 * Loads the next page of accounts when a previous page was read, otherwise returns the current iterator.
	 * 
	 * @param filter : not used
	 * @return Iterator<Map<String,Object>>
	 */
	public Iterator<Map<String,Object>> IterateNextPage(Filter filter){
		try{                
			// An empty lastId means the listing has ended or never had further pages (groups, or a
			// finished account listing), so the drained iterator is returned and hasNext reports
			// false.
			if(lastId == ""){
				return pageIterator; 
			}
			// Only accounts are paged; for any other type the current iterator is returned
			// unchanged.
			if("account".equals(objectType)){        
				if(log.isDebugEnabled()) log.debug("IterateNextPage - Before getObjectsMap().values()");
				// getObjectsMap uses the stored _filter and lastId to fetch the page after the
				// last account read.
				pageIterator = getObjectsMap().values().iterator();
				if(log.isDebugEnabled()) log.debug("IterateNextPage - After getObjectsMap().values()");
			}
		}
		catch(AppsForYourDomainException e){
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in iterate ",e);
			throw new ConnectorException(e);
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}
		catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}
		return pageIterator;
	}
    
	/**
	 * Returns an Iterator object to iterate through users
	 * 
	 * @param filter : type of filter for map objects
	 * @return Iterator<Map<String,Object>>
	 * @throws ConnectorException
	 */
	@Override
	public Iterator<Map<String,Object>> iterate(Filter filter){
		try{                
			// The filter is kept for the later page requests, because IterateNextPage calls
			// getObjectsMap without passing one. Every iterate starts a new listing.
			_filter=filter;
			// Resetting lastId makes getObjectsMap start from the first page, or perform the
			// direct UserID lookup afresh.
			lastId="";
			if(log.isDebugEnabled()) log.debug("Before getObjectsMap().values()");
			// The first page is copied into a new list so its iterator does not depend on the
			// accounts map, which later page loads clear.
			pageIterator =  (new ArrayList<Map<String,Object>>(getObjectsMap().values())).iterator();                
			if(log.isDebugEnabled()) log.debug("After getObjectsMap().values()");                
		}catch(AppsForYourDomainException e){
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in iterate ",e);
			throw new ConnectorException(e.getMessage());
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}                
		// Callers consume results through PagingIterator, which pulls further pages on demand.
		return new PagingIterator(pageIterator);
	}
    
	/**
	 * Iterates across pages by working on the outer pageIterator field; each drained page triggers
	 * IterateNextPage.
	 */
	private class PagingIterator implements Iterator<Map<String, Object>> {
		public PagingIterator(Iterator<Map<String, Object>> it) {
		}
       
		/* 
		 * (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			try{
				// When the page is drained the next one is loaded and its first hasNext answers
				// for both; any failure during loading is rethrown as a ConnectorException with a
				// fixed message, dropping the cause.
				if (!pageIterator.hasNext()){
					pageIterator = IterateNextPage(null);
					return pageIterator.hasNext();
				}
				return pageIterator.hasNext();
			}
			catch (Exception e) {
				throw new ConnectorException("Failed to Aggregate; please check network or Application attributes");
			}
		}
       
		@Override
		public Map<String, Object> next() {
            // next never loads a page itself, so callers must call hasNext first; on a drained
            // page the underlying iterator throws.
            Map<String, Object> obj = pageIterator.next();
            if(obj != null){
            	remove();
            }
            return obj;
        }
       
		@Override
		public void remove() {
			pageIterator.remove();
		}
    }
    
	/**
	 * Updates either a account or group depending on the object type.
	 * 
	 * @param nativeIdentifier : Identity for user or group
	 * @param List<Item> items
	 * @return Result 
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	@Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
		// The result is Committed on every path that returns; failures are thrown as
		// ConnectorException.
		Result result = new Result(Result.Status.Committed);    
		try {
			Item.Operation op;
			String name = null;
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			if(log.isDebugEnabled()) log.debug("Before login");
			client = new AppsForYourDomainClient(adminEmail,		adminPassword,domain);
			if(log.isDebugEnabled()) log.debug("After login");
                
			groupsService = client.getGroupService();
			if("account".equals(objectType)){   
				// A null item list changes nothing for accounts.
				if (items!=null){                
					List<String> group = null;
					// Every item is handled as a group-membership change whatever its name; the
					// item's operation picks add or remove.
					for (Item item:items ) {
						name=item.getName();
                        
						op=item.getOperation();
                         
						switch(op){
						case Add:
							if(log.isDebugEnabled()) log.debug("Inside Add connection");
							group = new ArrayList<String>();
							// A String value is one group id and any other value is cast to a list
							// of group ids.
							if((item.getValue() instanceof String) )
								group.add((String)item.getValue());
							else 
								group = (List<String>)item.getValue();
							if(log.isDebugEnabled()) log.debug("Group/s - "+group);
							for(int i = 0 ; i < group.size() ; i++){
								// Group ids are lowercased before the account is added.
								groupsService.addMemberToGroup(group.get(i).toLowerCase(),nativeIdentifier);
							}
							if(log.isDebugEnabled()) log.debug("After add account to group");
							break;
						case Remove:
							if(log.isDebugEnabled()) log.debug("Inside Delete connection");
							group = new ArrayList<String>();
							if((item.getValue() instanceof String))
								group.add((String)item.getValue());
							else 
								group = (List<String>)item.getValue();
							if(log.isDebugEnabled()) log.debug("Group/s - "+group);
							for(int i = 0 ; i < group.size() ; i++){
								groupsService.deleteMemberFromGroup(group.get(i), nativeIdentifier);
							}
							if(log.isDebugEnabled()) log.debug("After delete account from group");
							break;
						// Any other operation throws IllegalArgumentException, which the catch
						// below wraps in a ConnectorException; memberships changed by earlier
						// items stay changed.
						default:    throw new IllegalArgumentException("Unknown operation: " +   op);
						}
					}
				}
			}else if ("group".equals(objectType)){
				
				// Missing name or description items pass as empty strings to the group update.
				String gname = "";
				String description = "";
				name = "";
                    
				for(Item item : items){
					name = item.getName();
					if(name.equalsIgnoreCase(GROUP_ATTR_NAME)){
						gname = (String) item.getValue();
					}
					if(name.equalsIgnoreCase(GROUP_ATTR_DESCRIPTION)){
						description = (String) item.getValue();
					}
				}

				// Uses nativeIdentifier as the group id, like create.
				groupsService.updateGroup(nativeIdentifier,gname,description,"Owner");
			}                
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in update ",e);
			throw new ConnectorException(e);
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}        
		return result;
	}
    
	/**
	 * Deletes either a account or group depending on the object type.
	 * 
	 * @param nativeIdentifier : Identity for user or group
	 * @param Map<String,Object> options
	 * @return Result 
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	@Override
	public Result delete(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		// Any objectType other than "account" or "group" deletes nothing and still returns
		// Committed.
		Result result =  new Result(Result.Status.Committed);
		try {
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			if(log.isDebugEnabled()) log.debug("Before login");
			client = new AppsForYourDomainClient(adminEmail,		adminPassword,domain);
			groupsService = client.getGroupService();
			if("account".equals(objectType)){
				if(log.isDebugEnabled()) log.debug("After login, before delete user");
				client.deleteUser(nativeIdentifier);
				if(log.isDebugEnabled()) log.debug("After delete user");
			}
			else if("group".equals(objectType)){
				groupsService.deleteGroup(nativeIdentifier);            
			}            
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in delete ",e);
			throw new ConnectorException(e.getMessage());
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}        
		return result;
	}
    
	/**
	 * Enables/Restore a account in Google Apps
	 * 
	 * @param nativeIdentifier : Identity of enable user
	 * @param Map<String,Object> options
	 * @return Result 
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	@Override
	public Result enable(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		// Acts on a user whatever objectType is set.
		Result result =  new Result(Result.Status.Committed);
		try {
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			if(log.isDebugEnabled()) log.debug("Before login");
			client = new AppsForYourDomainClient(adminEmail,adminPassword,domain);
			if(log.isDebugEnabled()) log.debug("After login, before restore user");
			client.restoreUser(nativeIdentifier);
			if(log.isDebugEnabled()) log.debug("After restore user");
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in enable ",e);
			throw new ConnectorException(e.getMessage());
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}
		return result;
	}
	
	/**
	 * Disables/Suspends a account in Google Apps
	 * 
	 * @param nativeIdentifier : Identity of disable user
	 * @param Map<String,Object> options
	 * @return Result 
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 */
	@Override
	public Result disable(String nativeIdentifier, Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		// Acts on a user whatever objectType is set; suspension shows up later as the "*disabled*"
		// attribute in fillAccount.
		Result result =  new Result(Result.Status.Committed);
		try {
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			if(log.isDebugEnabled()) log.debug("Before login");
			client = new AppsForYourDomainClient(adminEmail,adminPassword,domain);
			if(log.isDebugEnabled()) log.debug("After login, before suspend user");
			client.suspendUser(nativeIdentifier);                
			if(log.isDebugEnabled()) log.debug("After suspend user");
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in disable ",e);
			throw new ConnectorException(e.getMessage());
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}
		return result;
	}
    
	/**
	 *  Sets a new password to a user in Google Apps
	 */
	@Override
	public Result setPassword(String nativeIdentifier, String newPassword, String currentPassword,Date expiration,Map<String,Object> options) throws ConnectorException, ObjectNotFoundException {
		// Reads the user, replaces its password with a SHA-1 hex hash and writes the entry back.
		Result result =  new Result(Result.Status.Committed);
		UserEntry user;
		try {
			adminEmail = config.getString("email");
			adminPassword = config.getString("password");
			domain = config.getString("domain");
			client = new AppsForYourDomainClient(adminEmail,adminPassword,domain);
                
			if(log.isDebugEnabled()) log.debug("Before retrieve user");
			user = client.retrieveUser(nativeIdentifier);
			if(log.isDebugEnabled()) log.debug("After retrieve user, before set hash function name");
			// The hash function name is set before the hashed password, and update then sends both
			// in one write.
			user.getLogin().setHashFunctionName("SHA-1");
			if(log.isDebugEnabled()) log.debug("After set hash function name");
                
			MessageDigest md =  MessageDigest.getInstance("SHA1") ;
			md.reset();
			byte[] buffer = newPassword.getBytes();
			md.update(buffer);
			byte[] digest = md.digest();
                
			String hexStr = "";
			for (int i = 0; i < digest.length; i++) {
				// Same hex encoding as in create: each byte becomes two lowercase hex digits, 40
				// characters in total.
				hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
			if(log.isDebugEnabled()) log.debug("Before set password");
			user.getLogin().setPassword(hexStr);
			if(log.isDebugEnabled()) log.debug("After set password");
			// Nothing reaches the service until this call, so a failure earlier leaves the
			// password unchanged.
			user.update();
		}
		catch (AppsForYourDomainException e) {
			if(log.isDebugEnabled()) log.debug("AppsForYourDomainException in setPassword ",e);
			throw new ConnectorException(e.getMessage());
		}catch(ServiceException e){
			if(log.isDebugEnabled()) log.debug("ServiceException occured ",e);
			throw new ConnectorException(e);
		}
		catch(IOException e){
			if(log.isDebugEnabled()) log.debug("IOException occured ",e);
			throw new ConnectorException(e);
		}catch(NoSuchAlgorithmException e){
			if(log.isDebugEnabled()) log.debug("NoSuchAlgorithmException occured ",e);
			throw new ConnectorException(e);
		}catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			throw new ConnectorException(e);
		}
		return result;
	}
	/**
	 * To authenticate a user created in the google apps
	 * 
	 * @param identity : Identity of a user 
	 * @param password : Password for user
	 * @return Map<String,Object> map which has a key UserID
	 * @throws ConnectorException
	 * @throws ObjectNotFoundException
	 * @throws AuthenticationFailedException
	 * @throws ExpiredPasswordException
	 */
	@Override
	public Map<String, Object> authenticate(String identity, String password
			) throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException 
	{
		// On success the map carries only the UserID key, set to the identity as given.
		Map<String, Object> obj=new HashMap<String, Object>();
		domain = config.getString("domain");
		// The login email is the identity followed by "@" and the configured domain; identity
		// "user1" gives "user1@" plus the domain.
		String userEmail = identity + "@";
		userEmail=userEmail+domain;
		try{               
			if(log.isDebugEnabled()) log.debug("Before AppsForYourDomainClient");
			// Building a client with the user's own credentials is the whole check. The client
			// field is replaced by this user-level client until the next operation builds a new
			// one.
			client = new AppsForYourDomainClient(userEmail, password, domain);
			if(log.isDebugEnabled()) log.debug("After AppsForYourDomainClient");
		}
		catch(Exception e){
			if(log.isDebugEnabled()) log.debug("Exception occured ",e);
			// Every failure, a wrong password included, is reported as ObjectNotFoundException
			// wrapping the cause.
			throw new ObjectNotFoundException(e);
		}
		obj.put(ATTR_USERID, identity);
		return obj;
	}
    
}
