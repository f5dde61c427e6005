package eldevan.connector;

import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.GoogleService;
import com.google.gdata.client.appsforyourdomain.AppsGroupsService;
import com.google.gdata.client.appsforyourdomain.NicknameService;
import com.google.gdata.client.appsforyourdomain.UserService;
import com.google.gdata.client.http.HttpGDataRequest;
import com.google.gdata.client.http.HttpUrlConnectionSource;
import com.google.gdata.data.appsforyourdomain.AppsForYourDomainException;
import com.google.gdata.data.appsforyourdomain.Login;
import com.google.gdata.data.appsforyourdomain.Name;
import com.google.gdata.data.appsforyourdomain.Nickname;
import com.google.gdata.data.appsforyourdomain.Quota;
import com.google.gdata.data.appsforyourdomain.provisioning.NicknameEntry;
import com.google.gdata.data.appsforyourdomain.provisioning.NicknameFeed;
import com.google.gdata.data.appsforyourdomain.provisioning.UserEntry;
import com.google.gdata.data.appsforyourdomain.provisioning.UserFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Google Apps Provisioning API calls that GoogleApps makes, on top of the gdata user, nickname
 * and groups services of one domain. The constructor signs in.
 * <p>
 * When the system property <code>googleapps.url</code> is set (such as http://127.0.0.1:8085),
 * every request, the sign-in included, goes to that address in place of Google's hosts, with its
 * path and query kept.
 */
public class AppsForYourDomainClient {

	private static final String APPLICATION_NAME = "eldevan-GoogleApps";
	private static final String FEEDS_URL = "https://apps-apis.google.com/a/feeds/";

	private final String userFeedUrl;
	private final String nicknameFeedUrl;
	private final UserService userService;
	private final NicknameService nicknameService;
	private final AppsGroupsService groupService;

	/**
	 * Signs in with the given address and password.
	 * 
	 * @throws ServiceException when the sign-in is refused
	 */
	public AppsForYourDomainClient(String adminEmail, String adminPassword, String domain)
		throws ServiceException, IOException
	{
		userFeedUrl = FEEDS_URL + domain + "/user/2.0";
		nicknameFeedUrl = FEEDS_URL + domain + "/nickname/2.0";
		userService = new UserService(APPLICATION_NAME);
		nicknameService = new NicknameService(APPLICATION_NAME);
		groupService = new AppsGroupsService(domain, APPLICATION_NAME);

		final String url = System.getProperty("googleapps.url");
		if(url != null){
			URL target = new URL(url);
			userService.setAuthTokenFactory(new GoogleAuthTokenFactory(UserService.APPS_SERVICE,
				APPLICATION_NAME, target.getProtocol(), target.getAuthority(), userService));
			HttpUrlConnectionSource source = new HttpUrlConnectionSource() {
				public HttpURLConnection openConnection(URL google) throws IOException {
					return (HttpURLConnection) new URL(url + google.getFile()).openConnection();
				}
			};
			for(GoogleService service : new GoogleService[] {userService, nicknameService, groupService}){
				((HttpGDataRequest.Factory) service.getRequestFactory()).setConnectionSource(source);
			}
		}
		userService.setUserCredentials(adminEmail, adminPassword);
		// One sign-in serves all three services.
		String token = ((GoogleAuthTokenFactory.UserToken)
			((GoogleAuthTokenFactory) userService.getAuthTokenFactory()).getAuthToken()).getValue();
		nicknameService.setUserToken(token);
		groupService.setUserToken(token);
	}

	public UserEntry createUser(String username, String givenName, String familyName, String password)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		return createUser(username, givenName, familyName, password, null, null);
	}

	public UserEntry createUser(String username, String givenName, String familyName, String password,
		String passwordHashFunction) throws AppsForYourDomainException, ServiceException, IOException
	{
		return createUser(username, givenName, familyName, password, passwordHashFunction, null);
	}

	public UserEntry createUser(String username, String givenName, String familyName, String password,
		int quotaLimitInMb) throws AppsForYourDomainException, ServiceException, IOException
	{
		return createUser(username, givenName, familyName, password, null, quotaLimitInMb);
	}

	/**
	 * Creates a user. The hash function name, when given, says how the password is encoded, such
	 * as "SHA-1" for a hex SHA-1 digest; the quota, when given, is in megabytes.
	 */
	public UserEntry createUser(String username, String givenName, String familyName, String password,
		String passwordHashFunction, Integer quotaLimitInMb)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		UserEntry entry = new UserEntry();
		Login login = new Login();
		login.setUserName(username);
		login.setPassword(password);
		login.setHashFunctionName(passwordHashFunction);
		entry.addExtension(login);
		Name name = new Name();
		name.setGivenName(givenName);
		name.setFamilyName(familyName);
		entry.addExtension(name);
		if(quotaLimitInMb != null){
			Quota quota = new Quota();
			quota.setLimit(quotaLimitInMb);
			entry.addExtension(quota);
		}
		return userService.insert(new URL(userFeedUrl), entry);
	}

	public UserEntry retrieveUser(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		return userService.getEntry(new URL(userFeedUrl + "/" + username), UserEntry.class);
	}

	/**
	 * @param startUsername the first user of the page; null for the first page of the domain
	 */
	public UserFeed retrievePageOfUsers(String startUsername)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		String url = userFeedUrl;
		if(startUsername != null){
			url += "?startUsername=" + startUsername;
		}
		return userService.getFeed(new URL(url), UserFeed.class);
	}

	public void deleteUser(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		userService.delete(new URL(userFeedUrl + "/" + username));
	}

	public UserEntry suspendUser(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		Login login = new Login();
		login.setSuspended(true);
		return updateLogin(username, login);
	}

	public UserEntry restoreUser(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		Login login = new Login();
		login.setSuspended(false);
		return updateLogin(username, login);
	}

	public UserEntry addAdminPrivilege(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		Login login = new Login();
		login.setAdmin(true);
		return updateLogin(username, login);
	}

	/**
	 * Sends an update of the user that carries only the given login fields.
	 */
	private UserEntry updateLogin(String username, Login login)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		UserEntry entry = new UserEntry();
		login.setUserName(username);
		entry.addExtension(login);
		return userService.update(new URL(userFeedUrl + "/" + username), entry);
	}

	public NicknameEntry createNickname(String username, String nickname)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		NicknameEntry entry = new NicknameEntry();
		Nickname name = new Nickname();
		name.setName(nickname);
		entry.addExtension(name);
		Login login = new Login();
		login.setUserName(username);
		entry.addExtension(login);
		return nicknameService.insert(new URL(nicknameFeedUrl), entry);
	}

	public NicknameFeed retrieveNicknames(String username)
		throws AppsForYourDomainException, ServiceException, IOException
	{
		return nicknameService.getFeed(new URL(nicknameFeedUrl + "?username=" + username), NicknameFeed.class);
	}

	public AppsGroupsService getGroupService() {
		return groupService;
	}
}
