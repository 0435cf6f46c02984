/*
 * Manages people and groups in an LDAP directory through a Spring LdapTemplate that is bound with
 * the configured admin DN and the decrypted admin password. init builds that template at startup
 * and again whenever properties are reloaded; while it is null the service counts as disabled.
 * People live at cn=<name> under baseDn and groups at cn=<name> under baseDnGroups. Group
 * membership and the manager attribute hold full DNs made by baseDnWithRoot. Most write methods
 * clear the "ldapUserSearch" and "ldapGroupSearch" caches before they change the directory, and
 * setUP uses the create methods to seed a new directory.
 */
package de.is2.insign.aufruferdemo.ldapservices;

import de.is2.insign.ldapservices.ILDAPService;
import de.is2.properties.internal.PropertyReloadingWatcher;
import de.is2.sign.controller.LDAPErrorParser;
import de.is2.sign.security.SimpleCrypt;
import de.is2.sign.security.core.SecurityInfo;
import de.is2.sign.service.Log;
import de.is2.sign.service.rest.json.JSONBasicResult;

import java.net.URI;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.annotation.PostConstruct;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.filter.WhitespaceWildcardsFilter;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean that also acts as a PropertyReloadingWatcher, so a reload of the properties runs
 * init again through propertiesRealoded.
 */
@Component
public class LDAPService implements PropertyReloadingWatcher, ILDAPService {
	/**
	 * Null while LDAP is not configured or the template could not be initialised; isEnabled
	 * reports this, and the read methods return null, false or an empty set instead of searching.
	 */
	private LdapTemplate ldapTemplate;
	
	@Autowired
	@Qualifier("securityInfo")
	private SecurityInfo securityInfo;

	/**
	 * Parent of all person entries, relative to the context base that comes from the server URL;
	 * every user DN is built as cn=<commonName> appended to it.
	 */
	@Value("${admin.basedn}")
	private String baseDn;
	
	@Value("${admin.baseDNGroups}")
	private String baseDnGroups;
	
	@Value("${security.ldap.serverurl}")
	private String ldapServerUrl;
	
	@Value("${security.ldap.binduser}")
	private String userDn;
	
	@Value("${security.ldap.bindpassword}")
	private String ldapAdminPassword;

	/**
	 * Base path taken from the server URL, so a value such as dc=a,dc=b turns relative DNs into
	 * full ones; it is null while LDAP is unconfigured, which baseDnWithRoot and
	 * modifyUserPWWithOldPW treat like blank.
	 */
	private String root="";
	@Autowired
	private CacheManager cacheManager;
	
	
	/**
	 * Builds a new context source and template that bind as the given DN; a blank password is not
	 * set at all. It returns null if the template fails its own initialisation, so callers must
	 * expect null. init uses it with the admin account, and modifyUserPWWithOldPW uses it with the
	 * user's own DN and old password.
	 */
	protected LdapTemplate createTemplate(String dn, String pwd) {
		LdapContextSource ldapContextSource = new LdapContextSource();
		ldapContextSource.setUrl(ldapServerUrl);
		ldapContextSource.setUserDn(dn);
		ldapContextSource.afterPropertiesSet();
		if(StringUtils.isNotBlank(pwd)) {
			ldapContextSource.setPassword(pwd);
		}
		
		LdapTemplate ldapTemplate = new LdapTemplate(ldapContextSource);
		try {
			ldapTemplate.afterPropertiesSet();
		} catch (Exception e) {
			ldapTemplate=null;
			Log.jlog.error("Error initalizing LDAP Context",e);
		}
		return ldapTemplate;
		
	}
	

	/** The base DN as a full DN: with the root of the server URL, where it has one. */
	private String baseDnWithRoot() {
		// Example: baseDn ou=users with root dc=a,dc=b gives ou=users,dc=a,dc=b, while an empty or
		// null root returns baseDn unchanged.
		return StringUtils.isBlank(root) ? baseDn : baseDn + "," + root;
	}

	/**
	 * Runs once after injection and again on each property reload. LDAP is only switched on when
	 * both the server URL and the bind password are non-blank, and the password property is passed
	 * through SimpleCrypt.decrypt before binding.
	 */
	@PostConstruct
	public void init(){

		// maybe the user changed the ldap connection the properties file
		// so clear all caches
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		
		if(StringUtils.isNotBlank(ldapServerUrl) && StringUtils.isNotBlank(ldapAdminPassword)) {
			try {
				// Without a base path in the URL the context has no base, so root stays empty and
				// the DNs relative to the context are already full.
				root=StringUtils.removeStart(new URI(ldapServerUrl).getPath(), "/");
			} catch (Exception e) {
				// If the URL cannot be parsed, this fixed root is used instead.
				root="dc=example,dc=com";
			}
			// createTemplate can still return null here, and isEnabled then reports the service as
			// off even though root was set.
			ldapTemplate = createTemplate(userDn,SimpleCrypt.decrypt(ldapAdminPassword));
		} else {
			// Both are reset so that a reload which removes the configuration really disables LDAP
			// and leaves no template from an earlier configuration.
			root=null;
			ldapTemplate = null;
		}
	}



	/**
	 * Returns every person under baseDn when search is blank; otherwise a person matches if cn,
	 * uid or mail contains the search text. WhitespaceWildcardsFilter turns the whitespace in the
	 * text into wildcards and adds wildcards at both ends, so "jo do" matches *jo*do*.
	 */
	public Set<User> simpleSearchUser(String search){
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		SearchControls controls = new SearchControls();
		// "*" requests all user attributes and "+" the operational ones, so the mapper also sees
		// server-maintained attributes.
		controls.setReturningAttributes(new String[]{ "*", "+" });
		AndFilter filter = new AndFilter();
		filter.and(new EqualsFilter("objectclass", "person"));

		if(StringUtils.isNotBlank(search)) {
			OrFilter filter2 = new OrFilter();
			filter2.or(new WhitespaceWildcardsFilter("cn", search));
			filter2.or(new WhitespaceWildcardsFilter("uid", search));
			filter2.or(new WhitespaceWildcardsFilter("mail", search));
			filter.and(filter2);
		}
		List<User> result=ldapTemplate.search(baseDn,filter.encode(), controls, mapper);
		// The HashSet drops duplicates by User equality, and the TreeSet then sorts by User's
		// natural ordering; users that compare as equal collapse into one entry.
		HashSet<User> set=new HashSet<User>(result);
		TreeSet<User> sorted= new TreeSet<User>(set);
		return sorted;
	}

	/**
	 * Same pattern as simpleSearchUser, but for groupOfNames entries under baseDnGroups, matched
	 * on cn only.
	 */
	public Set<Group> simpleSearchGroup(String search){
		if (ldapTemplate == null) {
			return null;
		}
		GroupAttributesMapper mapper = new GroupAttributesMapper();
		SearchControls controls = new SearchControls();
		controls.setReturningAttributes(new String[]{ "*", "+" });
		AndFilter filter = new AndFilter();
		filter.and(new EqualsFilter("objectclass", "groupOfNames"));

		if(StringUtils.isNotBlank(search)) {
			OrFilter filter2 = new OrFilter();
			filter2.or(new WhitespaceWildcardsFilter("cn", search));
			filter.and(filter2);
		}
		List<Group> result=ldapTemplate.search(baseDnGroups,filter.encode(), controls, mapper);
		HashSet<Group> set=new HashSet<Group>(result);
		TreeSet<Group> sorted= new TreeSet<Group>(set);
		return sorted;
	}
	/**
	 * Binds a minimal top/person entry at cn=commonName under baseDn with only sn and
	 * telephoneNumber; the bind fails if the entry already exists.
	 */
	public void add(String commonName, String surName, String telephone) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguisedName = new DistinguishedName(baseDn);
		distinguisedName.add("cn", commonName);

		Attributes userAttributes = new BasicAttributes();
		userAttributes.put("sn", surName);
		userAttributes.put("telephoneNumber", telephone);

		BasicAttribute classAttribute = new BasicAttribute("objectclass");
		classAttribute.add("top");
		classAttribute.add("person");
		userAttributes.put(classAttribute);

		ldapTemplate.bind(distinguisedName, null, userAttributes);

	}
	/**
	 * Exact cn match among persons; if several entries match, the first one the server returns is
	 * taken, and null comes back when none match.
	 */
	public User dynamicSearch(String cn) {
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "person"));
		filterObject.and(new EqualsFilter("cn", cn));
		ArrayList<User> resultSet = new ArrayList<User>(ldapTemplate.search(baseDn, filterObject.encode(), mapper));
		return resultSet.size()>0?resultSet.get(0):null;

	}
	/**
	 * Same lookup keyed on the uid attribute instead of cn.
	 */
	public User getUserbyID(String uid) {
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "person"));
		filterObject.and(new EqualsFilter("uid", uid));
		ArrayList<User> resultSet = new ArrayList<User>(ldapTemplate.search(baseDn, filterObject.encode(), mapper));	
		return resultSet.size()>0?resultSet.get(0):null;
	}
	/**
	 * The parameter is matched against the group's cn, under baseDnGroups.
	 */
	public Group getGroupbyID(String uid) {
		if (ldapTemplate == null) {
			return null;
		}
		GroupAttributesMapper mapper = new GroupAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "groupOfNames"));
		filterObject.and(new EqualsFilter("cn", uid));
		ArrayList<Group> resultSet = new ArrayList<Group>(ldapTemplate.search(baseDnGroups, filterObject.encode(), mapper));
		return resultSet.size()>0?resultSet.get(0):null;
	}
	/**
	 * When no person has this uid, get(0) on the empty list throws the declared
	 * IndexOutOfBoundsException rather than returning null.
	 */
	public String getUserEmail(String uid) throws IndexOutOfBoundsException {
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "person"));
		filterObject.and(new EqualsFilter("uid", uid));
		ArrayList<User> resultSet = new ArrayList<User>(ldapTemplate.search(baseDn, filterObject.encode(), mapper));
		return resultSet.get(0).getMail();
	}

	/**
	 * REPLACE sets telephoneNumber to exactly this one value and removes any earlier values.
	 */
	public void modify(String commonName, String telephone) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguisedName = new DistinguishedName(baseDn);
		distinguisedName.add("cn", commonName);
		Attribute telephoneAttribute = new BasicAttribute("telephoneNumber",
				telephone);
		ModificationItem telephoneItem = new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, telephoneAttribute);

		ldapTemplate.modifyAttributes(distinguisedName,
				new ModificationItem[] { telephoneItem });
	}



	/**
	 * Only unbinds the person entry; member values that point at it stay in the groups, unlike
	 * deleteUser.
	 */
	public void remove(String commonName) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguisedName = new DistinguishedName(baseDn);
		distinguisedName.add("cn", commonName);
		ldapTemplate.unbind(distinguisedName);
	}
	/**
	 * Unlike the other lookups, this returns an empty set when disabled, so callers such as
	 * deleteUser can iterate the result directly.
	 */
	@Override
	public Set<Group> getGroups() {
		if (ldapTemplate == null) {
			return new HashSet<Group>();
		}
		List<Group> groupsAsList = ldapTemplate.search(baseDnGroups,
				"(objectClass=groupOfNames)", new GroupAttributesMapper());
		return new HashSet<Group>(groupsAsList);
	}
	/**
	 * The output is twelve digits, year through minute in UTC, followed by a literal Z, so seconds
	 * are always dropped.
	 */
	public String makeUTCTimestamp(Date d) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm'Z'");
		df.setTimeZone(tz);
		String nowAsISO = df.format(d);
		return nowAsISO;
	}
	/**
	 * Keeps only what comes before the first '.' and then before the first ',', and parses the
	 * first twelve characters as yyyyMMddHHmm in UTC. A value such as yyyyMMddHHmmss.fffZ
	 * therefore loses its seconds and fraction, and input shorter than twelve characters makes
	 * substring throw.
	 */
	public static Date parseUTCTimestamp(String ts) throws ParseException {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
		df.setTimeZone(tz);

		// cut off fractional seconds and the rest after minute precision
		String[] splitted1 = ts.split("\\.");
		String[] splitted2 = splitted1[0].split(",");
		return df.parse(splitted2[0].substring(0, 12));
	}


	/**
	 * Returns null on success and an error text otherwise. sn is filled with the uid, and mail and
	 * title are only written when non-blank. After the entry is bound, the user is added to
	 * INSIGN_USER and then to each group in grouplist. A null grouplist throws inside the try
	 * block after the entry already exists, so its message is returned while the user stays bound.
	 */
	public String createUser(String uid, String title, String commonName, String mail,
			String password, List<String> grouplist,String inactiveDate) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguisedName = new DistinguishedName(baseDn);
		distinguisedName.add("cn", commonName);
		Attributes userAttributes = new BasicAttributes();
		if (StringUtils.isNotBlank(mail)) {
			userAttributes.put("mail", mail);
		}
		userAttributes.put("userPassword", password);
		userAttributes.put("uid", uid);
		userAttributes.put("sn", uid);
		if (StringUtils.isNotBlank(title)) {
			userAttributes.put("title", title);
		}
		if(StringUtils.isNotBlank(inactiveDate)){
			Date date;
			try {
				// The date is parsed as local midnight and then written in UTC by
				// makeUTCTimestamp; in a zone one hour ahead of UTC, the stored value is 2300 on
				// the previous day.
				date=new SimpleDateFormat("dd.MM.yyyy").parse(inactiveDate);
			} catch (ParseException e) {
				return "Bitte das Ablaufdatum im passenden Format eingeben!";
			}
			String timeOut=makeUTCTimestamp(date);
			userAttributes.put("pwdEndTime",timeOut);
			// The expiry is recorded together with the DN of the logged-in account from
			// SecurityInfo as manager, the same pairing that modifyUserAD writes.
			userAttributes.put("manager", "cn="+getSecurityInfo().getUserCN()+","+baseDnWithRoot());
		}
		BasicAttribute classAttribute = new BasicAttribute("objectclass");
		classAttribute.add("inetOrgPerson");
		classAttribute.add("organizationalPerson");
		classAttribute.add("person");
		classAttribute.add("top");
		classAttribute.add("uidObject");
		userAttributes.put(classAttribute);

		try {

			ldapTemplate.bind(distinguisedName, null, userAttributes);
			// addUserToGroup reports a failure through its return value, which is not read here,
			// so only failures from bind or addUserToGroups reach the catch block.
			addUserToGroup(commonName, "INSIGN_USER");
			addUserToGroups(commonName, grouplist);
		} catch (Exception exp) {

			return exp.getMessage();
		}
		return null;

	}



	/**
	 * Each group gets the user's full DN added as a member value. The loop stops at the first
	 * exception, which propagates to the caller; groups handled before it keep the new member.
	 */
	public void addUserToGroups(String commonName, List<String> grouplist) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		for (String group : grouplist) {
			Log.jlog.debug("adding user " + commonName + " to group " + group);

			DistinguishedName gName = new DistinguishedName(baseDnGroups);
			gName.add("cn", group);
			Attribute attrib = new BasicAttribute("member", "cn=" + commonName
					+ "," + baseDnWithRoot());
			ModificationItem memberitem = new ModificationItem(
					DirContext.ADD_ATTRIBUTE, attrib);
			ldapTemplate.modifyAttributes(gName,
					new ModificationItem[] { memberitem });
		}
	}

	/**
	 * Same single-group ADD as in addUserToGroups, but any exception is caught and returned as its
	 * message, with null meaning success. It does not clear the caches itself.
	 */
	public String addUserToGroup(String commonName, String group) {
		try {
			Log.jlog.debug("adding user " + commonName + " to group " + group);
			DistinguishedName gName = new DistinguishedName(baseDnGroups);
			gName.add("cn", group);
			Attribute attrib = new BasicAttribute("member", "cn=" + commonName
					+ "," + baseDnWithRoot());
			ModificationItem memberitem = new ModificationItem(
					DirContext.ADD_ATTRIBUTE, attrib);
			ldapTemplate.modifyAttributes(gName,
					new ModificationItem[] { memberitem });

		} catch (Exception e) {

			return e.getMessage();
		}
		return null;

	}


	/**
	 * removeUserFromGroup returns its errors instead of throwing them, so one failing group does
	 * not stop the loop and all failures are silently dropped.
	 */
	public void removeUserFromGroups(String commonName, List<String> grouplist) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		for (String group : grouplist) {
			removeUserFromGroup(commonName, group);
		}
	}


	/**
	 * Reads the group entry, removes the member value from that copy, and writes back only the
	 * recorded change. A DN that is not a member, or a missing group, ends up as a returned error
	 * message.
	 */
	public String removeUserFromGroup(String commonName, String group) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		try {

			Log.jlog.debug("removing user " + commonName + " from group "
					+ group);
			DistinguishedName gName = new DistinguishedName(baseDnGroups);
			gName.add("cn", group);

			DirContextOperations context = ldapTemplate.lookupContext(gName);
			context.removeAttributeValue("member", "cn=" + commonName + ","
					+ baseDnWithRoot());
			ldapTemplate.modifyAttributes(context);

		} catch (Exception e) {

			return e.getMessage();
		}
		return null;
	}
	/**
	 * Each group's membership is removed before the user is unbound, so no member value in any
	 * group still points at the deleted DN. Failures for single groups are ignored, and only an
	 * exception from getGroups, the group iteration or unbind is returned.
	 */
	public String deleteUser(String cn) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguisedName = new DistinguishedName(baseDn);
		distinguisedName.add("cn", cn);
		try{
			Set<Group> groups = getGroups();
			for (Iterator<Group> iterator = groups.iterator(); iterator
					.hasNext();) {
				Group group = iterator.next();
				// The value returned by getLongID is used as the group's cn below baseDnGroups.
				removeUserFromGroup(cn, group.getLongID());
			}
			ldapTemplate.unbind(distinguisedName);
		} catch (Exception exp) {

			return exp.getMessage();
		}
		return null;

	}

	/**
	 * Replaces the uid of the entry at cn=commonName; the DN itself stays the same, because the DN
	 * is built from cn and not from uid.
	 */
	public void modifyUserID(String uid, String commonName) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", commonName);
		Attribute userAttribute = new BasicAttribute("uid");
		userAttribute.add(uid);
		ldapTemplate.modifyAttributes(distinguishedName,
				new ModificationItem[] { new ModificationItem(
						DirContext.REPLACE_ATTRIBUTE, userAttribute) });
	}

	public void modifyUserMail(String mail, String commonName) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", commonName);
		Attribute userAttribute = new BasicAttribute("mail");
		userAttribute.add(mail);
		ldapTemplate.modifyAttributes(distinguishedName,
				new ModificationItem[] { new ModificationItem(
						DirContext.REPLACE_ATTRIBUTE, userAttribute) });
	}

	/**
	 * Written with the admin binding, so the old password is not checked; modifyUserPWWithOldPW is
	 * the variant that checks it.
	 */
	public void modifyUserPW(String pw, String commonName) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", commonName);
		Attribute userAttribute = new BasicAttribute("userPassword");
		userAttribute.add(pw);
		ldapTemplate.modifyAttributes(distinguishedName,
				new ModificationItem[] { new ModificationItem(
						DirContext.REPLACE_ATTRIBUTE, userAttribute) });
	}

	/**
	 * Binds as the user with the old password, so a wrong old password fails at bind time before
	 * anything is replaced.
	 */
	public void modifyUserPWWithOldPW(String pw, String oldpw, String commonName){
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", commonName);
		Attribute userAttribute = new BasicAttribute("userPassword");
		userAttribute.add(pw);
		// Example: baseDn ou=users and cn x with root dc=a,dc=b give the bind DN
		// cn=x,ou=users,dc=a,dc=b; toCompactString leaves no spaces after the commas.
		String dn=distinguishedName.toCompactString();
		if(StringUtils.isNotBlank(root)){
			dn=dn+","+root;
		}
		LdapTemplate lt=createTemplate(dn, oldpw);
		lt.modifyAttributes(distinguishedName,
				new ModificationItem[] { new ModificationItem(
						DirContext.REPLACE_ATTRIBUTE, userAttribute) });
	}

	/**
	 *
	 * @param cn
	 * @param ad Das Accountablaufdatum
	 * @return was schief gegangen ist
	 */
	public JSONBasicResult modifyUserAD(String cn, String ad) {
		// A blank ad removes pwdEndTime. Otherwise the dd.MM.yyyy date becomes a UTC timestamp,
		// and pwdEndTime and manager are replaced in one request. The result carries error 0 with
		// a success text, or error 1 with a message.
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		JSONBasicResult ret=new JSONBasicResult();
		ret.setError(0);
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", cn);
		Attribute userAttribute = new BasicAttribute("pwdEndTime");
		// This removes every value of pwdEndTime, and the manager attribute is left unchanged in
		// this branch.
		if(StringUtils.isBlank(ad)){
			try{
				ldapTemplate.modifyAttributes(distinguishedName,
						new ModificationItem[] { new ModificationItem(
								DirContext.REMOVE_ATTRIBUTE, userAttribute) });
			} catch (Exception exp) {
				LDAPErrorParser parser=new LDAPErrorParser();

				// LDAPErrorParser turns the directory exception into a message that is appended
				// under the fixed German prefix.
				ret.setMessage("Benutzer "+cn+" konnte nicht verändert werden! \n\n" +parser.parse(exp).getMessage());
				ret.setError(1);
				return ret;
			}
		}else{
			Date date;
			try {
				date=new SimpleDateFormat("dd.MM.yyyy").parse(ad);
			} catch (Exception exp) {
				ret.setError(1);
				ret.setMessage("Das Datum hat ein falsches Format!");
				return ret;
			}
			String timeOut=makeUTCTimestamp(date);
			userAttribute.add(timeOut);
			Attribute managerAttribute = new BasicAttribute("manager");
			managerAttribute.add("cn="+getSecurityInfo().getUserCN()+","+baseDnWithRoot());

			try{
				ldapTemplate.modifyAttributes(distinguishedName,
						new ModificationItem[] { new ModificationItem(
								DirContext.REPLACE_ATTRIBUTE, userAttribute),
								new ModificationItem(
										DirContext.REPLACE_ATTRIBUTE, managerAttribute)});
			}catch (Exception exp) {
				// If the replace fails, the same change is tried again with ADD for pwdEndTime;
				// the error is only reported when this second attempt also fails.
				try{
					ldapTemplate.modifyAttributes(distinguishedName,
							new ModificationItem[] { new ModificationItem(
									DirContext.ADD_ATTRIBUTE, userAttribute),
									new ModificationItem(
											DirContext.REPLACE_ATTRIBUTE, managerAttribute)});
				} catch (Exception e) {
					LDAPErrorParser parser=new LDAPErrorParser();
					ret.setMessage("Benutzer "+cn+" konnte nicht verändert werden! \n\n" +parser.parse(e).getMessage());
					ret.setError(1);
					return ret;
				}
			}
		}
		ret.setMessage("Accountablaufdatum wurde erfolgreich geändert!");
		return ret;
	}

	/**
	 *
	 * @param cn
	 * @param ai Accountinaktivmachung
	 */
	public JSONBasicResult modifyUserAI(String cn, String ai) {
		// "aktiv" removes pwdAccountLockedTime, and any other value, including null, writes a
		// fixed lock time. Both branches set manager to the current user's DN in the same request,
		// and each one tries a second request before reporting error 1.
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		JSONBasicResult ret=new JSONBasicResult();
		ret.setError(0);
		DistinguishedName distinguishedName = new DistinguishedName(baseDn);
		distinguishedName.add("cn", cn);
		Attribute aiAttribute = new BasicAttribute("pwdAccountLockedTime");
		Attribute managerAttribute = new BasicAttribute("manager");
		managerAttribute.add("cn="+getSecurityInfo().getUserCN()+","+baseDnWithRoot());

		if("aktiv".equals(ai)){
			try{
				ldapTemplate.modifyAttributes(distinguishedName,
						new ModificationItem[] { new ModificationItem(
								DirContext.REMOVE_ATTRIBUTE, aiAttribute ),
								new ModificationItem(
										DirContext.REPLACE_ATTRIBUTE, managerAttribute )});
			}catch (Exception exp) {
				try{
					ldapTemplate.modifyAttributes(distinguishedName,
							new ModificationItem[] { new ModificationItem(
									DirContext.REMOVE_ATTRIBUTE, aiAttribute ),
									new ModificationItem(
											DirContext.REPLACE_ATTRIBUTE, managerAttribute )});
				} catch (Exception e) {
					LDAPErrorParser parser=new LDAPErrorParser();
					ret.setMessage("Benutzer "+cn+" konnte nicht verändert werden! \n\n" +parser.parse(e).getMessage());
					ret.setError(1);
					return ret;
				}
			}
		}else{
			// This is the only value this class ever writes to pwdAccountLockedTime.
			aiAttribute.add("000001010000Z");
			try{
				ldapTemplate.modifyAttributes(distinguishedName,
						new ModificationItem[] { new ModificationItem(
								DirContext.REPLACE_ATTRIBUTE, aiAttribute ),
								new ModificationItem(
										DirContext.REPLACE_ATTRIBUTE, managerAttribute )});
			}catch (Exception exp) {
				// The fallback uses ADD for the lock attribute and REPLACE for manager, in a
				// single request.
				try{
					ldapTemplate.modifyAttributes(distinguishedName,
							new ModificationItem[] { new ModificationItem(
									DirContext.ADD_ATTRIBUTE, aiAttribute ),
									new ModificationItem(
											DirContext.REPLACE_ATTRIBUTE, managerAttribute )});
				} catch (Exception e) {
					LDAPErrorParser parser=new LDAPErrorParser();
					ret.setMessage("Benutzer "+cn+" konnte nicht verändert werden! \n\n" +parser.parse(e).getMessage());
					ret.setError(1);
					return ret;
				}
			}
		}
		// ai is copied into the success text as given, so any non-"aktiv" value appears there even
		// though the account was locked.
		ret.setMessage("Benutzerkonto von  "+cn+" ist nun "+ai+"!");
		return ret;
	}

	/**
	 * Adds attr=value to every person under baseDn that does not already have attr. Presence is
	 * checked against the keys of the user's optional attributes with exact, case-sensitive
	 * equality. Each failure is collected instead of stopping the loop.
	 */
	public JSONBasicResult addAttr(String attr, String value) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		JSONBasicResult ret=new JSONBasicResult();
		ret.setError(0);

		ArrayList<Exception> expList = new ArrayList<Exception>();

		Attribute userAttribute = new BasicAttribute(attr);
		userAttribute.add(value);
		Set<User> userSet=simpleSearchUser(null);

		Iterator<User> iter=userSet.iterator();
		while(iter.hasNext()){
			User user = iter.next();
			// A fresh DN is built for each user, so cn components from earlier users never pile
			// up.
			DistinguishedName dn = new DistinguishedName(baseDn);
			boolean isAttrVorhanden=false;
			Iterator<String> userAttrIter=user.getOptionalAttributes().keySet().iterator();
			while(userAttrIter.hasNext()){
				String attrName=userAttrIter.next();
				if(attrName.equals(attr)){
					isAttrVorhanden=true;
					break;
				}
			}
			if(!isAttrVorhanden){
				dn.add("cn", user.getCommonName());
				try{
					ldapTemplate.modifyAttributes(dn,
							new ModificationItem[] { new ModificationItem(
									DirContext.ADD_ATTRIBUTE, userAttribute) });
				}catch (Exception exp) {
					expList.add(exp);
				}
			}
		}
		if(expList.size()>0){
			// The error count is compared with all users, including those that were skipped. With
			// 5 users, 2 of them skipped and 3 failures, 3 is not 5, so the "some users" message
			// is returned.
			if(expList.size()==userSet.size()){
				ret.setMessage("Das Attribut konnte nicht hinzugefügt werden!");
				ret.setError(1);
				return ret;
			}else{
				ret.setMessage("Das Attribut konnte bei einigen Benutzern nicht hinzugefügt werden!");
				ret.setError(1);
				return ret;
			}
		}
		ret.setMessage("Das Attribut wurde erfolgreich hinzugefügt!");
		return ret;
	}

	/**
	 * groupOfNames requires at least one member value, so each new group starts with a fixed
	 * placeholder member DN. The method returns null on success and the exception message
	 * otherwise.
	 */
	public String createGroup(String groupCN) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDnGroups);
		distinguishedName.add("cn", groupCN);
		Attributes groupAttributes = new BasicAttributes();
		BasicAttribute classAttribute = new BasicAttribute("objectClass");
		classAttribute.add("groupOfNames");
		classAttribute.add("top");
		groupAttributes.put(classAttribute);

		groupAttributes.put("member","cn=groupcreator,"+baseDnWithRoot());
		try {
			ldapTemplate.bind(distinguishedName, null, groupAttributes);
		} catch (Exception exp) {
			return exp.getMessage();
		}
		return null;
	}

	/**
	 * Returns null on success or the exception message; member values of the deleted group go with
	 * its entry.
	 */
	public String deleteGroup(String groupCN) {
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		DistinguishedName distinguishedName = new DistinguishedName(baseDnGroups);
		distinguishedName.add("cn", groupCN);
		try {
			ldapTemplate.unbind(distinguishedName);
		} catch (Exception exp) {
			return exp.getMessage();
		}
		return null;
	}

	/**
	 * An empty password is refused before the server is asked, because a simple bind with an empty
	 * password can succeed as an unauthenticated bind. Spring searches for the person with this
	 * uid and then binds as that entry; the result is false when no entry matches.
	 */
	@Override
	public boolean authenticateUser(String uid, String pw) {
		if (ldapTemplate == null || StringUtils.isEmpty(pw)) {
			return false;
		}
		AndFilter filter = new AndFilter();
		filter.and(new EqualsFilter("objectClass", "person"));
		filter.and(new EqualsFilter("uid", uid));
		return ldapTemplate.authenticate(baseDn, filter.encode(), pw);
	}

	/**
	 * Like getUserEmail, this throws IndexOutOfBoundsException when no person has the uid.
	 */
	public String getUserCN(String uid) {
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "person"));
		filterObject.and(new EqualsFilter("uid", uid));
		ArrayList<User> resultSet = new ArrayList<User>(ldapTemplate.search(baseDn, filterObject.encode(), mapper));
		return resultSet.get(0).getCommonName();
	}

	/**
	 * Same lookup as getUserCN, returning the title of the first match.
	 */
	public String getUserTitle(String uid) {
		if (ldapTemplate == null) {
			return null;
		}
		UserAttributesMapper mapper = new UserAttributesMapper();
		AndFilter filterObject = new AndFilter();
		filterObject.and(new EqualsFilter("objectClass", "person"));
		filterObject.and(new EqualsFilter("uid", uid));
		ArrayList<User> resultSet= new ArrayList<User>(ldapTemplate.search(baseDn, filterObject.encode(), mapper));
		return resultSet.get(0).getTitle();
	}

	/**
	 * Runs init again, so a changed URL, bind user or password takes effect and both caches are
	 * emptied.
	 */
	@Override
	public void propertiesRealoded() {
		init();
	}


	@Override
	public boolean isEnabled() {
		return ldapTemplate!=null;
	}

	/**
	 * Seeds a directory and returns one list of message lines per step; the first list is always
	 * empty. The order matters: the OUs must exist before entries can be bound under them, and the
	 * groups must exist before the users are added to them. Every step catches its own failure and
	 * records it as an "error:" line, so later steps still run.
	 */
	@Override
	public List<List<String>> setUP() {
		List<List<String>> ret=new ArrayList<List<String>>();
		ret.add(new ArrayList<String>());
		
		
		ret.add(createOU(baseDnGroups));
		ret.add(createOU(baseDn));

		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_ADMIN")));
		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_USER")));
		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_LOGREADER")));
		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_SYSCHECK")));
		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_USERADMIN")));
		ret.add(createGroupMsg(removeRolePrefix("ROLE_INSIGN_CONTROLLER")));
		
		// The first account is put into two groups; each of the others gets exactly one.
		ret.add(createUserMsg("superuser",new String[] {"ROLE_INSIGN_ADMIN",	"ROLE_INSIGN_USERADMIN"}));
		ret.add(createUserMsg("admin",new String[] {"ROLE_INSIGN_ADMIN"}));
		ret.add(createUserMsg("syscheck",new String[] {"ROLE_INSIGN_SYSCHECK"}));
		ret.add(createUserMsg("logreader",new String[] 	{"ROLE_INSIGN_LOGREADER"}));
		ret.add(createUserMsg("useradmin",new String[] 	{"ROLE_INSIGN_USERADMIN"}));
		ret.add(createUserMsg("controller",new String[] {"ROLE_INSIGN_CONTROLLER"}));
				
		return ret;
	}
	
	/**
	 * Example: id admin with role ROLE_INSIGN_ADMIN creates uid ldadmin and cn admin in groups
	 * INSIGN_USER and INSIGN_ADMIN. The password is only added to the output when createUser
	 * reports no error.
	 */
	private List<String> createUserMsg(String id, String roles[]){		
		List<String> ret= new ArrayList<String>();
		ArrayList<String> roleslist= new ArrayList<String>();
		for (String role : roles) {
			roleslist.add(removeRolePrefix(role));
		}
		ret.add("create user ld"+id+ " roles:"+StringUtils.join(roleslist, ","));
		String pwd=createpwd();
		String msg = createUser("ld"+id, null, id, null, pwd, roleslist, null);
		if(StringUtils.isBlank(msg)) {
			ret.add("password: "+pwd);
		} else {
			ret.add("error: "+msg);
		}
		return ret;
	}
	/**
	 * Produces the step line "create group <grp>" followed by either "ok" or "error: " and the
	 * message returned by createGroup.
	 */
	private List<String> createGroupMsg(String grp){
		ArrayList<String> ret= new ArrayList<String>();
		ret.add("create group " + grp);
		String msg= createGroup(grp);
		if(StringUtils.isBlank(msg)) {
			ret.add("ok");
		} else {
			ret.add("error: "+msg);
		}
		return ret;
	}
	/**
	 * Start and end 0 together with an explicit character array mean every character is picked
	 * from the whole array, here 16 of them drawn with a SecureRandom.
	 */
	private String createpwd(){
		return RandomStringUtils.random(16, 0, 0, false, false,
				"abcdefghijklmnopqrstuvwxyz1234567890.!#*+$%/()?".toCharArray(), new SecureRandom());
	}

	/**
	 * The name is used as a DN relative to the context base. The entry gets organizationalUnit,
	 * extensibleObject and top, and an existing entry ends up as an "error:" line instead of an
	 * exception.
	 */
	private List<String> createOU(String name){
		cacheManager.getCache("ldapUserSearch").clear();
		cacheManager.getCache("ldapGroupSearch").clear();
		
		ArrayList<String> ret= new ArrayList<String>();
		ret.add("create "+ name);
		try {
			LdapName ou_groups = LdapUtils.newLdapName(name);
			Attributes groupAttributes = new BasicAttributes();
			BasicAttribute classAttribute = new BasicAttribute("objectClass");
			classAttribute.add("organizationalUnit");
			classAttribute.add("extensibleObject");
			classAttribute.add("top");
			groupAttributes.put(classAttribute);
			ldapTemplate.bind(ou_groups, null, groupAttributes);
			ret.add("ok");
		} catch (Exception e) {
			ret.add("error: " + e.getMessage());
		}
		return ret;
	}
	/**
	 * Example: ROLE_INSIGN_ADMIN becomes INSIGN_ADMIN, which matches the group cn that setUP
	 * creates; names without the prefix are returned unchanged.
	 */
	private String removeRolePrefix(String role) {
		return role.startsWith("ROLE_") ? role.substring("ROLE_".length()) : role;
	}

	/**
	 * Its getUserCN supplies the manager DN written by createUser, modifyUserAD and modifyUserAI.
	 */
	public SecurityInfo getSecurityInfo() {
		return securityInfo;
	}
	public void setSecurityInfo(SecurityInfo securityInfo) {
		this.securityInfo = securityInfo;
	}


}
