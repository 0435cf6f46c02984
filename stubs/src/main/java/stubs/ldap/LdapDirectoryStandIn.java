package stubs.ldap;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

/**
 * Stand-in for the LDAP directory of the start module (the server that `security.ldap.serverurl`
 * points at, used by `LDAPService` and `ConfigurableLdapAuthenticationProvider`): an UnboundID
 * in-memory directory on loopback with the base {@value #BASE}, the bind user {@value #BIND_DN}
 * (password {@value #BIND_PASSWORD}), `ou=people`, `ou=groups` and two users: `uta`/`uta-pw1`
 * (Uta Useradmin, user admin and group IS2) and `max`/`max-pw1` (Max Muster, group INTERESSENT).
 * There is no schema check, so the password policy attributes `pwdEndTime` and
 * `pwdAccountLockedTime` can be written as on a directory with a password policy; nothing is kept
 * on disk. Start: `java -cp "target/classes:$(cat target/classpath.txt)" stubs.ldap.LdapDirectoryStandIn [port]`
 * (default 10389) and start the program with
 * `-Dsecurity.ldap.serverurl=ldap://127.0.0.1:10389/dc=insign,dc=local -Dsecurity.ldap.bindpassword=ldapadmin`.
 */
public class LdapDirectoryStandIn {

	public static final String BASE = "dc=insign,dc=local";
	public static final String BIND_DN = "cn=admin," + BASE;
	public static final String BIND_PASSWORD = "ldapadmin";

	private final InMemoryDirectoryServer server;

	private LdapDirectoryStandIn(int port) throws LDAPException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.setSchema(null);
		server = new InMemoryDirectoryServer(config);
		String people = ",ou=people," + BASE;
		server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: insign");
		server.add("dn: ou=people," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		server.add("dn: ou=groups," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: groups");
		addUser("Uta Useradmin", "uta", "uta@example.org", "uta-pw1");
		addUser("Max Muster", "max", "max@example.org", "max-pw1");
		addGroup("INSIGN_USER", "cn=Uta Useradmin" + people, "cn=Max Muster" + people);
		addGroup("INSIGN_USERADMIN", "cn=Uta Useradmin" + people);
		addGroup("INSIGN_GROUP_IS2", "cn=Uta Useradmin" + people);
		addGroup("INSIGN_GROUP_IS2_IM_EXPORT", "cn=Uta Useradmin" + people);
		addGroup("INSIGN_GROUP_INTERESSENT", "cn=Max Muster" + people);
		server.startListening();
	}

	private void addUser(String cn, String uid, String mail, String password) throws LDAPException, LDIFException {
		server.add("dn: cn=" + cn + ",ou=people," + BASE, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson",
				"objectClass: inetOrgPerson", "objectClass: uidObject", "cn: " + cn, "sn: " + cn.substring(cn.indexOf(' ') + 1), "uid: " + uid,
				"mail: " + mail, "userPassword: " + password);
	}

	private void addGroup(String cn, String... members) throws LDAPException, LDIFException {
		String[] ldif = new String[4 + members.length];
		ldif[0] = "dn: cn=" + cn + ",ou=groups," + BASE;
		ldif[1] = "objectClass: top";
		ldif[2] = "objectClass: groupOfNames";
		ldif[3] = "cn: " + cn;
		for (int i = 0; i < members.length; i++) {
			ldif[4 + i] = "member: " + members[i];
		}
		server.add(ldif);
	}

	/** Starts a directory with the entries above on the given loopback port (0: a free one). */
	public static LdapDirectoryStandIn start(int port) throws LDAPException, LDIFException {
		return new LdapDirectoryStandIn(port);
	}

	/** The value for `security.ldap.serverurl`: URL with the base DN as its path. */
	public String url() {
		return "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE;
	}

	public void stop() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		LdapDirectoryStandIn dir = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
		System.out.println("LDAP directory stand-in at " + dir.url() + ", bind " + BIND_DN + " / " + BIND_PASSWORD);
	}
}
