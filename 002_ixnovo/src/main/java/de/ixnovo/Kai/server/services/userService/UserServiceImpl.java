/*
 * Manages user accounts and their permissions. Login normalises mandant and user id, picks the
 * matching user row, checks lockout and three password hash variants, writes the login state,
 * requires some stored permission and journals the login. The insert, update, delete and password
 * methods check admin rights, write user rows by mandant plus userid, and pass permission lists to
 * updatePermissions, which diffs them against stored rows. Permission queries follow the
 * permissionparent chain through getPermUser, then either fold rows per mandant or expand them per
 * Buchungskreis, filtered by ManBuckrMode. The Excel import reads a user sheet and a permission
 * sheet from one byte array, sorts users into delete, insert and update sets, and runs the write
 * methods while it collects every error into one exception.
 */
package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.exception.PasswordExpiredException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.server.annotations.Journal;
import de.ixnovo.Kai.shared.enumeration.ExcelImportMode;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Kai.shared.enumeration.ValidateMode;
import de.ixnovo.Office.excel.ExcelPojoImport;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "BENUTZER")
public class UserServiceImpl extends AbstractKaiServiceImpl implements UserService {

	/**
	 * The whole cache is cleared before the call runs, so it is cleared even when the login
	 * throws, and the login works on fresh user rows. Checks run in this order: mandant, user row,
	 * blocked flag, lockout counter, password, initial-password flag, expiry, and then at least
	 * one permission.
	 */
	@Override
	@CacheEvict(allEntries = true, beforeInvocation = true)
	public User login(String mandant, String userid, String password, boolean acceptExpiredPassword) throws ServiceException {
		// A null mandant becomes empty and is upper-cased; an empty mandant means no Mandant
		// lookup, so m stays null and is passed as null to the journal.
		mandant = Methods.trimRight(Optional.ofNullable(mandant).orElse("")).toUpperCase();
		userid = Optional.ofNullable(userid).orElse("").trim().toUpperCase();
		Mandant m = null;
		if (!mandant.isEmpty()) {
			m = new Mandant();
			m.setMandant(mandant);
			// The lookup returns null when no Mandant row has this key, which is reported against
			// the "mandant" field.
			m = SQLHelper.selectSearchKey(getSql(), m, "mandant");
			if (m == null)
				throw new ServiceException("Mandant \"" + mandant + "\" ungültig.", "mandant");
		}
		// Used only for the error message, for example "ABC/JDOE" with a mandant or just "JDOE"
		// without one.
		StringBuilder mandantUser = new StringBuilder();
		if (!mandant.isEmpty()) mandantUser.append(mandant).append("/");
		if (!userid.isEmpty()) mandantUser.append(userid);
		User user = null;
		User search = new User();
		search.setUserid(userid);
		// Finds every user row with this userid, in any mandant, including global rows whose
		// mandant is blank.
		List<User> userList = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_USERID");
		// With no mandant given, a single match is taken even if it belongs to a mandant.
		// Otherwise the first row in list order that is global (null or blank mandant) or belongs
		// to the given mandant wins. For example, JDOE exists in mandants A and B and no mandant
		// is given: there are two rows and neither is global, so user stays null.
		if (userList.size() == 1 && mandant.isEmpty()) {
			user = userList.get(0);
		}
		else {
			for (User u1: userList) {
				if (Optional.ofNullable(u1.getMandant()).orElse("").trim().isEmpty() || u1.getMandant().equals(mandant)) {
					user = u1;
					break;
				}
			}
		}
		// The text does not say whether the user or the password was wrong, like the password
		// failure message further down.
		if (user == null) {
			throw new ServiceException("Benutzer \"" + mandantUser + "\" oder Passwort ungültig.", "userid", "password");
		}
		else if (user.getGesperrt() != null && user.getGesperrt()) {
			throw new ServiceException("Benutzer gesperrt.");
		}

		// Strict password rules are on only when the PwdStrong parameter equals "true", ignoring
		// case; the default is "false".
		boolean isStrong = B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true");

		// Without strict rules the lockout limit is fixed at 3; with them it comes from
		// MaxFaultLogin, default 99, and a value that cannot be parsed stops the login.
		int maxfaultlogin = 3;
		if (isStrong) {
			try {
				maxfaultlogin = Integer.valueOf(B2Parameter.getInstance().get("MaxFaultLogin", "99"));
			} catch (Exception e) {
				B2Protocol.getInstance().error(e);
				String message = "Ungültiger Wert für Server-Parameter maxfaultlogin: "
						+ B2Parameter.getInstance().get("MaxFaultLogin");
				throw new ServiceException(message);
			}
		}

		// A limit of 0 or less turns lockout off. With limit 3 and 3 recorded failures, the
		// account is refused here before the password is even checked.
		if (maxfaultlogin > 0 && maxfaultlogin <= user.getFaultylogin()) {
			String message = "Das Benutzerkonto ist wegen " + user.getFaultylogin()
					+ " fehlgeschlagener Anmeldungen gesperrt.";
			throw new ServiceException(message);
		}

		// A user without a stored hash can never log in.
		if (user.getPasswd() == null) {
			throw new ServiceException("Benutzer oder Passwort ungültig.", "userid", "password");
		}

		// Wir prüfen das Passwort
		boolean pwdmatch = createPasswordHash(password, user.getPasswd().length() == 8, false, false).equals(user.getPasswd());
		if (!pwdmatch)
			// ggf. mit MD5
			pwdmatch = createPasswordHash(password, user.getPasswd().length() == 8, true, false).equals(user.getPasswd());
		if (!pwdmatch)
			// ggf. mit Single-Sign-On-Passcode
			pwdmatch = isSingleSignOnPasscode(password);
		// The remaining-tries hint uses the count before this failure: with limit 3 and 1 earlier
		// failure, c = 3 - 1 - 1 = 1, giving "(noch 1 Versuch)"; with 2 earlier failures c = 0 and
		// the account is now locked; a first failure gets no hint.
		if (!pwdmatch) {
			StringBuffer sb = new StringBuffer();
			sb.append("Benutzer oder Passwort ungültig");
			if (user.getFaultylogin() > 0) {
				int c = maxfaultlogin - user.getFaultylogin() - 1;
				if (c == 1) {
					sb.append(" (noch " + c + " Versuch)");
				} else if (c == 0) {
					sb.append(" (Benutzerkonto gesperrt)");
				} else {
					sb.append(" (noch " + c + " Versuche)");
				}
			}
			sb.append(".");
			// The failed attempt is stamped, counted and marked unsuccessful, and the row is
			// written by primary key before the error is raised. Exactly one updated row is
			// required.
			user.setLastlogin(new Timestamp(System.currentTimeMillis()));
			user.setFaultylogin(user.getFaultylogin() + 1);
			user.setLastloginok(false);
			if (SQLHelper.updatePrimaryKey(getSql(), user) != 1) {
				throw new ServiceException("Login-Status kann nicht geschrieben werden.");
			}
			throw new ServiceException(sb.toString(), "userid", "password");
		}

		// Wenn das Passwort als Initial-Passwort gekennzeichnet ist
		if (user.getIsinitpwd() != null && user.getIsinitpwd() && !acceptExpiredPassword) {
			throw new PasswordExpiredException("Neues Passwort erforderlich.");
		}

		// Strenge Kriterien für Passwort?
		if (isStrong) {
			// The first strict-mode login without a password date only starts the expiry clock at
			// now; no expiry check happens in that call.
			if (user.getPwddate() == null) {
				user.setPwddate(new Timestamp(System.currentTimeMillis()));
				if (SQLHelper.updatePrimaryKey(getSql(), user) != 1)
					throw new ServiceException("Datum der letzten Passwortänderung kann nicht geschrieben werden.");
			} else {
				// PwdExpire is a number of days; 0, the default, or a negative value turns expiry
				// off.
				int pwdexpire = 0;
				try {
					pwdexpire = Integer.valueOf(B2Parameter.getInstance().get("PwdExpire", "0"));
				} catch (NumberFormatException e) {
					B2Protocol.getInstance().error(e);
					throw new ServiceException("Ungültiger Wert für Server-Parameter PwdExpire: " + B2Parameter.getInstance().get("PwdExpire"));
				}
				// Example: with pwdexpire 90 and a password set 91 days ago, now lies after
				// pwddate plus 90 days and the login is refused unless expired passwords are
				// accepted.
				if (pwdexpire > 0 && !acceptExpiredPassword && user.getPwddate() != null) {
					Calendar now = Calendar.getInstance();
					Calendar expirationDate = Calendar.getInstance();
					expirationDate.setTime(user.getPwddate());
					expirationDate.add(Calendar.DATE, pwdexpire);
					if (now.after(expirationDate)) {
						throw new PasswordExpiredException("Das Passwort des Benutzers ist abgelaufen.");
					}
				}
			}
		}

		// Only the clone is written with the new lastlogin and lastloginok, so the returned user
		// keeps the values of the previous login, while its failure counter is already 0 to match
		// the stored row.
		user.setFaultylogin(0);
		User lastLoginUser = PojoHelper.createPojoClone(user);
		lastLoginUser.setLastloginok(true);
		lastLoginUser.setLastlogin(new Timestamp(System.currentTimeMillis()));
		if (SQLHelper.updatePrimaryKey(getSql(), lastLoginUser) != 1) {
			throw new ServiceException("Login-Status kann nicht geschrieben werden.");
		}

		// Besitzt der Benutzer überhaupt Rechte?
		try {
			// Permissions are checked on the user at the end of the inheritance chain, because an
			// inheriting user has no rows of its own.
			final User permUser = getPermUser(user);
			final ResultSet rsPerm;
						
			// A global user's rows are summed across all mandants. A mandant user's rows are
			// summed only within its mandant.
			if (permUser.getMandant().isEmpty()) {
				rsPerm = getSql().executeQuery("select sum(p_online + p_offline + p_anl + p_config + p_admin) from permissions where userid=?",
					permUser.getUserid());
			}
			else {
				rsPerm = getSql().executeQuery("select sum(p_online + p_offline + p_anl + p_config + p_admin) from permissions where mandant=? and userid=?",
					permUser.getMandant(), permUser.getUserid());
			}
			
			try {
				// With no matching rows SUM yields SQL NULL, which getInt reads as 0, so a user
				// without rows and a user whose levels are all zero are both rejected.
				if (!rsPerm.next() || rsPerm.getInt(1) == 0) {
					throw new ServiceException("Benutzer besitzt keine Berechtigungen.");
				}
			}
			finally {
				// The result set is closed in finally, so it is released even when the
				// no-permission exception is thrown.
				getSql().close(rsPerm);
			}
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}

		// This journal entry runs only after every check and write above succeeded.
		getServiceProvider().getJournalService().log("ANMELD", "GO", m, null, user, null, null, 0, "Benutzer angemeldet.");

		return user;
	}

	@Override
	@Cacheable
	public User getUserById(User adminUser, Long uid) throws ServiceException {
		// adminUser plays no part in the lookup; it only takes part in the cache key.
		User result = getPojoById(uid, User.class);
		return result;
	}

	@Override
	@Cacheable
	public List<User> getAllUser(final User adminUser) throws ServiceException {
		// A global admin gets every user row. Any other admin gets only the users of the mandants
		// returned for ManBuckrMode.ADMIN, collected mandant by mandant with one reused search
		// object.
		if (getServiceProvider().getBerechtigungsService().isGlobalAdmin(adminUser)) {
			return SQLHelper.selectAll(getSql(), User.class);
		} else {
			List<User> result = new ArrayList<>();
			User user = new User();
			for (Mandant m : getServiceProvider().getMandantenService().getAllMandanten(adminUser, ManBuckrMode.ADMIN)) {
				user.setMandant(m.getMandant());
				result.addAll(SQLHelper.selectAllSearchKey(getSql(), user, "SKEY_MANDANT"));
			}
			return result;
		}
	}

	@Override
	@Cacheable
	public List<User> getAllUserPerMandant(final User adminUser, final Mandant mandant) throws ServiceException {
		User user = new User();
		// A null mandant searches for the empty mandant, which returns the global users.
		user.setMandant(mandant == null ? "" : mandant.getMandant());
		return SQLHelper.selectAllSearchKey(getSql(), user, "SKEY_MANDANT");
	}

	@Override
	@Cacheable
	public List<User> getAllPermittedUserPerMandant(final User adminUser, final Mandant mandant, Integer... permissions) throws ServiceException {
		// The candidates are the mandant's users plus the global users.
		List<User> result = getAllUserPerMandant(adminUser, mandant);
		result.addAll(getAllUserPerMandant(adminUser, null));
		// A user stays only if at least one of its per-mandant compact entries meets every
		// requested code. ManBuckrMode.ALL matches none of the mode filters, so no entry is
		// dropped beforehand. If permissions are read with an error, the user is logged and
		// removed. With no codes given, every user with at least one entry stays.
		result.removeIf(u -> {
			try {
				List<Permission> permList = getAllCompactMandantPermissions(adminUser, u, ManBuckrMode.ALL);
				permList.removeIf(perm -> {
					// Codes whose tens digit is above 4 match no category and so do not restrict
					// anything.
					for (Integer p: permissions) {
						int cat = p / 10;
						int level = p % 10;
						if (cat == 0 && perm.getP_online() < level)
							return true;
						if (cat == 1 && perm.getP_offline() < level)
							return true;
						if (cat == 2 && perm.getP_anl() < level)
							return true;
						if (cat == 3 && perm.getP_config() < level)
							return true;
						if (cat == 4 && perm.getP_admin() < level)
							return true;
					}
					return false;
				});
				return permList.isEmpty();
			} catch (ServiceException e) {
				B2Protocol.getInstance().error(e);
				return true;
			}
		});
		return result;
	}

	@Override
	@Transactional
	@CacheEvict(allEntries = true)
	public User insertUser(final User adminUser, User user, final List<Permission> permList) throws ServiceException {
		// Only admins allowed to manage users may insert; unlike updateUser, there is no
		// self-service case.
		if (!getServiceProvider().getBerechtigungsService().darfBenutzerVerwalten(adminUser)) {
			throw new ServiceValidationException("Keine Berechtigung zum Verwalten von Benutzern.");
		}
		// The input is cloned so that hashing the password and setting the date do not change the
		// caller's object.
		user = PojoHelper.createPojoClone(user);
		validateUser(user, ValidateMode.INSERT);
		// A user id is global or per mandant, never both: a global user may not share its id with
		// any mandant user, and a mandant user may not share one with a global user.
		if (Optional.ofNullable(user.getMandant()).orElse("").trim().isEmpty()) {
			// The new user itself is the search object, so this finds every stored row with the
			// same userid and keeps the mandants of the non-global ones.
			List<String> mandantList = SQLHelper.selectAllSearchKey(getSql(), user, "SKEY_USERID")
				.stream()
				.filter(u -> !Optional.ofNullable(u.getMandant()).orElse("").trim().isEmpty())
				.map(u -> u.getMandant())
				.collect(Collectors.toList());
			if (!mandantList.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				mandantList.forEach(s -> sb.append(s).append(","));
				// The list is not empty here, so removing the last character always drops the
				// trailing comma; ids in A and B give "A,B" and the plural message.
				sb.deleteCharAt(sb.length() - 1);
				if (mandantList.size() == 1)
					throw new ServiceValidationException(
						"Benutzer \"" + user.getUserid() + "\" ist bereits im Mandant \"" + sb.toString() + "\" vorhanden.",
						"mandant", "userid");
				else
					throw new ServiceValidationException(
						"Benutzer \"" + user.getUserid() + "\" ist bereits in den  Mandanten \"" + sb.toString() + "\" vorhanden.",
						"mandant", "userid");
			}
		} else {
			User search = new User();
			search.setMandant("");
			search.setUserid(user.getUserid());
			User u = SQLHelper.selectSearchKey(getSql(), search, "SKEY_MANDANT_USERID");
			if (u != null)
				throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" ist bereits als globaler Benutzer vorhanden.", "userid");
		}
		// The password arrives AES-encrypted. It is decrypted, checked against the strict rules
		// when PwdStrong is on, and stored as the SHA-256 variant.
		user.setPasswd(createPasswordHash(user.getPasswd(), false, false, B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true")));
		user.setPwddate(new Timestamp(System.currentTimeMillis()));
		try {
			SQLHelper.insert(getSql(), user);
		}
		catch(SQLRuntimeException e) {
			// A duplicate key from a concurrent or remaining row becomes a validation error on
			// "userid"; every other SQL error is rethrown unchanged.
			if (getSql().isDuplicateKey(e))
				throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" ist bereits vorhanden.", "userid");
			else
				throw e;
		}
		// No old list is passed, so every entry of permList counts as new; a null permList writes
		// no permissions.
		updatePermissions(adminUser, user, permList, null);
		getServiceProvider().getJournalService().log("USRPUT", "IWRT", null, null, adminUser, null, user, 0,
			"Benutzer \"" + user.getUserid() + "\" hinzugefügt.");
		return user;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN"}, allEntries = true)
	public User updateUser(final User adminUser, User user, final List<Permission> permList) throws ServiceException {
		user = PojoHelper.createPojoClone(user);
		// A user may edit its own record (as judged by User.equals) without admin rights, but
		// every other record needs the manage-users right.
		if (!adminUser.equals(user) && !getServiceProvider().getBerechtigungsService().darfBenutzerVerwalten(adminUser)) {
			throw new ServiceValidationException("Keine Berechtigung zum Verwalten von Benutzern.");
		}
		// Editing oneself is allowed only with permList null and an unchanged permissionparent
		// (blank and null count as equal), so nobody can change their own rights.
		if (adminUser.equals(user) && permList != null) {
			throw new ServiceValidationException("Benutzer darf seine eigenen Rechte nicht ändern.");
		}
		validateUser(user, ValidateMode.UPDATE);
		User oldUser = SQLHelper.selectSearchKey(getSql(), user, "SKEY_MANDANT_USERID");
		if (adminUser.equals(user) && oldUser != null && !Optional.ofNullable(user.getPermissionparent()).orElse("").trim()
			.equals(Optional.ofNullable(oldUser.getPermissionparent()).orElse("").trim())) {
			throw new ServiceValidationException("Benutzer darf seine eigenen Rechte nicht ändern.");
		}
		// Password, password date, failure counter and last-login fields are managed by login and
		// changePassword; they are copied from the stored row so that an update from the client
		// cannot overwrite them.
		if (oldUser != null) {
			user.setPasswd(oldUser.getPasswd());
			user.setPwddate(oldUser.getPwddate());
			user.setFaultylogin(oldUser.getFaultylogin());
			user.setLastlogin(oldUser.getLastlogin());
			user.setLastloginok(oldUser.getLastloginok());
		}
		// The row is matched by mandant plus userid, not by id; if no row matches, the user is not
		// found.
		if (SQLHelper.updateSearchKey(getSql(), user, "SKEY_MANDANT_USERID") == 0) {
			throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht gefunden.", "mandant", "userid");
		}
		// Old permissions are loaded only when the stored user had no parent. For a user that
		// inherited, the old list is null, so every entry of permList is treated as an insert and
		// nothing is deleted.
		updatePermissions(adminUser, user, permList, !Optional.ofNullable(oldUser.getPermissionparent()).orElse("").isEmpty() ? null
			: getServiceProvider().getUserService().getAllPermissions(adminUser, oldUser));
		getServiceProvider().getJournalService().log("USRPUT", "IUPD", null, null, adminUser, oldUser, user, 0,
			"Benutzer \"" + user.getUserid() + "\" geändert.");
		return user;
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN" }, allEntries = true)
	public Boolean deleteUser(final User adminUser, final User user) throws ServiceException {
		if (!getServiceProvider().getBerechtigungsService().darfBenutzerVerwalten(adminUser)) {
			throw new ServiceValidationException("Keine Berechtigung zum Verwalten von Benutzern.");
		}
		validateUser(user, ValidateMode.DELETE);
		// Checked after validation, so an invalid user fails validation first.
		if (adminUser.equals(user)) {
			throw new ServiceValidationException("Benutzer darf sich nicht selbst löschen.");
		}
		// The clone keeps the mandant and puts the userid into permissionparent; for JDOE in
		// mandant A this counts the users in A whose parent is JDOE.
		User permUser = PojoHelper.createPojoClone(user);
		permUser.setPermissionparent(permUser.getUserid());
		int permissionParentCount = SQLHelper.countSearchKey(getSql(), permUser, "SKEY_MANDANT_PERMISSIONPARENT");
		if (permissionParentCount > 0) {
			throw new ServiceValidationException("Benutzer vererbt seine Rechte an " + permissionParentCount + " andere Benutzer.");
		}
		// The user row must exist; zero deleted rows means it was not found.
		if (SQLHelper.deleteSearchKey(getSql(), user, "SKEY_MANDANT_USERID") == 0) {
			throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht gefunden.", "mandant", "userid");
		}
		Permission perm = new Permission();
		perm.setMandant(user.getMandant());
		perm.setUserid(user.getUserid());
		// A global user loses its permission rows in every mandant, a mandant user only those in
		// its own mandant; the number of deleted permission rows is not checked.
		SQLHelper.deleteSearchKey(getSql(), perm, user.getMandant().isEmpty() ? "SKEY_USERID" : "SKEY_MANDANT_USERID");
		getServiceProvider().getJournalService().log("USRPUT", "IDEL", null, null, adminUser, null, user, 0,
			"Benutzer \"" + user.getUserid() + "\" gelöscht.");
		return true;
	}

	@Override
	@Journal(tac = "USRPUT", opc = "RSET", msg = "'Fehlerhafte Anmeldeversuche für Benutzer \"' + userid + '\" zurückgesetzt.'")
	@CacheEvict(allEntries = true)
	public User resetFaultyLogin(User adminUser, User user) throws ServiceException {
		if (!getServiceProvider().getBerechtigungsService().darfBenutzerVerwalten(adminUser)) {
			throw new ServiceValidationException("Keine Berechtigung zum Verwalten von Benutzern.");
		}
		// The caller's object is cloned, its counter set to 0, and the clone is written by mandant
		// plus userid; exactly one row must match.
		user = PojoHelper.createPojoClone(user);
		user.setFaultylogin(0);
		if (SQLHelper.updateSearchKey(getSql(), user, "SKEY_MANDANT_USERID") != 1) {
			throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht gefunden.", "mandant", "userid");
		}
		user.setFaultylogin(0);
		return user;
	}

	@Override
	@CacheEvict(allEntries = true)
	public User changePassword(User adminUser, User user, String cryptedPassword) throws ServiceException {
		// As in updateUser, users may change their own password without the manage-users right.
		if (!adminUser.equals(user) && !getServiceProvider().getBerechtigungsService().darfBenutzerVerwalten(adminUser)) {
			throw new ServiceValidationException("Keine Berechtigung zum Verwalten von Benutzern.");
		}
		User oldUser = SQLHelper.selectSearchKey(getSql(), user, "SKEY_MANDANT_USERID");
		if (oldUser == null)
			throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht gefunden.", "mandant", "userid");
		// The initial-password flag comes from the caller's object, not from the stored row. An
		// initial password set by an admin skips the strict complexity check.
		boolean isInitPwd = user.getIsinitpwd() == null ? false : user.getIsinitpwd();
		String pwdHash = createPasswordHash(cryptedPassword, false, false,
			!isInitPwd && B2Parameter.getInstance().get("PwdStrong", "false").equalsIgnoreCase("true"));
		// From here on the stored row is used, so only the password fields, the flag and the date
		// change; other fields on the caller's object are ignored.
		user = PojoHelper.createPojoClone(oldUser);
		// The new hash must not equal any of the up to nine earlier hashes kept in the history
		// slots.
		if (getOldPwdList(user).contains(pwdHash))
			throw new ServiceValidationException("Passwort kann nicht wiederverwendet werden.");
		// The history is shifted before the new hash is set, so slot 1 receives the outgoing
		// password.
		saveOldPwd(user);
		user.setPasswd(pwdHash);
		user.setIsinitpwd(isInitPwd);
		user.setPwddate(new Timestamp(System.currentTimeMillis()));
		if (SQLHelper.updateSearchKey(getSql(), user, "SKEY_MANDANT_USERID") != 1)
			throw new ServiceValidationException("Benutzer \"" + user.getUserid() + "\" nicht gefunden.", "mandant", "userid");
		getServiceProvider().getJournalService().log("USRPUT", "IUPW", null, null, adminUser, oldUser, user, 0,
			"Passwort des Benutzers \"" + user.getUserid() + "\" " + (isInitPwd ? "initialisiert" : "geändert") + ".");
		return user;
	}

	/**
	 * Collects the non-empty history slots in order 1 to 9; null and empty slots are skipped, so
	 * the list holds 0 to 9 hashes.
	 */
	private List<String> getOldPwdList(User user) {
		List<String> oldPwdList = new ArrayList<>();
		if (user.getOldpwd1() != null && user.getOldpwd1().length() > 0)
			oldPwdList.add(user.getOldpwd1());
		if (user.getOldpwd2() != null && user.getOldpwd2().length() > 0)
			oldPwdList.add(user.getOldpwd2());
		if (user.getOldpwd3() != null && user.getOldpwd3().length() > 0)
			oldPwdList.add(user.getOldpwd3());
		if (user.getOldpwd4() != null && user.getOldpwd4().length() > 0)
			oldPwdList.add(user.getOldpwd4());
		if (user.getOldpwd5() != null && user.getOldpwd5().length() > 0)
			oldPwdList.add(user.getOldpwd5());
		if (user.getOldpwd6() != null && user.getOldpwd6().length() > 0)
			oldPwdList.add(user.getOldpwd6());
		if (user.getOldpwd7() != null && user.getOldpwd7().length() > 0)
			oldPwdList.add(user.getOldpwd7());
		if (user.getOldpwd8() != null && user.getOldpwd8().length() > 0)
			oldPwdList.add(user.getOldpwd8());
		if (user.getOldpwd9() != null && user.getOldpwd9().length() > 0)
			oldPwdList.add(user.getOldpwd9());
		return oldPwdList;
	}

	/**
	 * Shifts the history by one: slot 9 is dropped and the current hash moves into slot 1. The
	 * order runs from 9 down to 1 so that each slot is read before it is overwritten; copying
	 * upward would fill every slot with slot 1.
	 */
	private void saveOldPwd(User user) {
		user.setOldpwd9(user.getOldpwd8());
		user.setOldpwd8(user.getOldpwd7());
		user.setOldpwd7(user.getOldpwd6());
		user.setOldpwd6(user.getOldpwd5());
		user.setOldpwd5(user.getOldpwd4());
		user.setOldpwd4(user.getOldpwd3());
		user.setOldpwd3(user.getOldpwd2());
		user.setOldpwd2(user.getOldpwd1());
		user.setOldpwd1(user.getPasswd());
	}

	/**
	 * Prüft einen Benutzer auf Gültigkeit.
	 * 
	 * @param user der zu validierende Benutzer
	 * @param mode Art der Prüfung
	 * @throws ServiceValidationException bei Fehlern
	 */
	private void validateUser(User user, ValidateMode mode) throws ServiceValidationException {
		// An empty mandant is allowed and means a global user; only null is rejected. Userid must
		// be non-empty, and a name is needed for every mode except DELETE.
		if (user.getMandant() == null)
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (user.getUserid() == null || user.getUserid().isEmpty())
			throw new ServiceValidationException("Benutzer-Kennung erforderlich.", "userid");
		if (mode != ValidateMode.DELETE) {
			if (user.getName() == null || user.getName().isEmpty())
				throw new ServiceValidationException("Name des Benutzers erforderlich.", "name");
		}
	}

	/**
	 * Decrypts the AES-encrypted input and hashes the plain text. Any decryption failure becomes a
	 * validation error. oldStyle takes precedence over useMD5, and with both false the SHA-256
	 * variant is used.
	 */
	private String createPasswordHash(String cryptedPassword, boolean oldStyle, boolean useMD5, boolean checkStrong) throws ServiceValidationException {
		String result;
		try {
			result = B2Utils.decryptAES(cryptedPassword);
		} catch (Exception e) {
			throw new ServiceValidationException(e);
		}
		if (checkStrong) {
			// With find(), the optional lazy prefix ".??" changes nothing, so each pattern matches
			// wherever a digit, a non-digit or a non-word character (not a letter, digit or
			// underscore) occurs. "abc1!" passes, "abc1" fails for lack of a \W character, and
			// "1!" passes because "!" is both \D and \W.
			if ((!Pattern.compile(".??\\d").matcher(result).find()
			  || !Pattern.compile(".??\\D").matcher(result).find())
			  || !Pattern.compile(".??\\W").matcher(result).find()) {
				throw new ServiceValidationException("Das Passwort muss Ziffern, Zeichen und Sonderzeichen enthalten.");
			}
			// PwdMinLen defaults to 0, which means no minimum; a value that cannot be parsed
			// throws NumberFormatException out of this method.
			int pwdMinLen = Integer.valueOf(B2Parameter.getInstance().get("PwdMinLen", "0"));
			if (pwdMinLen > 0 && result.length() < pwdMinLen) {
				throw new ServiceValidationException("Das Passwort muss mindestens " + pwdMinLen + " Zeichen lang sein.");
			}
		}
		if (oldStyle)
			return B2Utils.crypt(result, 8);
		else {
			if (useMD5)
				return B2Utils.crypt(result, 20);
			else
				return B2Utils.cryptWithSha256(result, 20);
		}
	}

	/**
	 * Decrypts the input and compares it with a fixed passcode; unlike createPasswordHash, a
	 * decryption failure yields false, so a garbled input only counts as a wrong password.
	 */
	private boolean isSingleSignOnPasscode(String cryptedPasscode) {
		try {
			return B2Utils.decryptAES(cryptedPasscode).equals("SSO_PASSCODE_PLACEHOLDER");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Loads one user row by exact mandant and userid with a select built from the User mapping; it
	 * returns null when there is no row, and otherwise continues up the chain through getPermUser.
	 */
	private User getPermUser(String mandant, String userID) throws ServiceException {
		User result = new User();
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(SQLHelper.createSelectString(User.class)).append(" from ").append(SQLHelper.getTableName(User.class))
				.append(" where mandant=? and userid=?");
		try {
			final ResultSet rs = getSql().executeQuery(sb.toString(), mandant, userID);
			try {
				if (!rs.next())
					return null;
				// The row's columns are copied into result before the chain is followed further.
				SQLHelper.setContent(rs, result);
				return getPermUser(result);
			}
			finally {
				// Closed in finally so the result set is released on both returns and on
				// exceptions.
				getSql().close(rs);
			}
		} catch (SQLException | ParseException e) {
			throw new DatabaseException(e);
		}
	}

	@Override
	public User getPermUser(User user) throws ServiceException {
		// Follows permissionparent links, always within the current user's mandant, until a user
		// has a blank parent or the parent row is missing. Example: C points to B, and B points to
		// A, which has no parent: the result is A. If B does not exist, the result is C. A null
		// user is returned as null.
		while (user != null && !Optional.ofNullable(user.getPermissionparent()).orElse("").trim().isEmpty()) {
			User u = getPermUser(user.getMandant(), user.getPermissionparent());
			if (u == null) {
				break;
			} else {
				user = u;
			}
		}
		return user;
	}

	@Override
	@Cacheable
	public String getPermUserid(User user) throws ServiceException {
		return getPermUser(user).getUserid();
	}

	@Override
	@Cacheable
	public Permission getCompactBuckrPermissions(User adminUser, User user, Buchungskreis buckr, ManBuckrMode mode) throws ServiceException {
		// Starts from the per-Buchungskreis expansion and keeps only the entry for this
		// Buchungskreis; exactly one match is returned, otherwise null.
		List<Permission> permList = new ArrayList<>(getServiceProvider().getUserService().getAllCompactBuckrPermissions(adminUser, user, mode));
		permList.removeIf(p -> !(p.getMandant().equals(buckr.getMandant()) && p.getBuckr().equals(buckr.getBuckr())));
		return permList.size() == 1 ? permList.get(0) : null;
	}

	@Override
	@Cacheable
	public List<Permission> getAllPermissions(User adminUser, User user) throws ServiceException {
		// Reads the rows of the user at the end of the chain; a global end user's rows are read
		// across all mandants.
		User permUser = getPermUser(user);
		Permission perm = new Permission();
		perm.setMandant(permUser.getMandant());
		perm.setUserid(permUser.getUserid());
		List<Permission> result = SQLHelper.selectAllSearchKey(getSql(), perm, perm.getMandant().isEmpty() ? "SKEY_USERID" : "SKEY_MANDANT_USERID");
		// This is an identity check: getPermUser returns the same object when there is no parent,
		// so ids are rewritten only for inherited rows, which then appear as the requesting user's
		// rows.
		if (user != permUser) {
			result.forEach(p -> p.setUserid(user.getUserid()));
		}
		return result;
	}

	@Override
	@Cacheable
	public List<Permission> getAllCompactMandantPermissions(User adminUser, User user, ManBuckrMode mode) throws ServiceException {
		// The TreeMap keyed "mandant|" keeps one entry per mandant, sorted by mandant code.
		Map<String,Permission> result = new TreeMap<>();
		for (Permission p: getAllPermissions(adminUser, user)) {
			Permission cp = result.get(p.getMandant() + "|");
			// The first row of a mandant is cloned as the base entry, so its other fields come
			// from that row; its Buchungskreis is cleared to mark it as mandant-wide.
			if (cp == null) {
				cp = PojoHelper.createPojoClone(p);
				result.put(p.getMandant() + "|", cp);
				cp.setBuckr("");
			}
			// Each level takes the maximum over the mandant's rows: A/01 with online 2 and A/02
			// with online 3 and admin 1 give A with online 3 and admin 1.
			if (cp.getP_online() < p.getP_online())
				cp.setP_online(p.getP_online());
			if (cp.getP_offline() < p.getP_offline())
				cp.setP_offline(p.getP_offline());
			if (cp.getP_config() < p.getP_config())
				cp.setP_config(p.getP_config());
			if (cp.getP_anl() < p.getP_anl())
				cp.setP_anl(p.getP_anl());
			if (cp.getP_admin() < p.getP_admin())
				cp.setP_admin(p.getP_admin());
		}
		// The mode filter runs on the folded maxima, so for SYNC a mandant passes if any of its
		// rows has offline 2. OFFLINE needs offline above 0, ADMIN and ADMIN_MIT_EREIGNISPROTOKOLL
		// need admin above 0, JOURNAL needs admin 2, and ANLBU needs anl above 0. Any other mode
		// keeps every mandant.
		result.entrySet().removeIf(e -> {
			Permission p = e.getValue();
			if (mode == ManBuckrMode.OFFLINE && p.getP_offline() == 0)
				return true;
			if (mode == ManBuckrMode.SYNC && p.getP_offline() != 2)
				return true;
			if ((mode == ManBuckrMode.ADMIN || mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) && p.getP_admin() == 0)
				return true;
			if (mode == ManBuckrMode.JOURNAL && p.getP_admin() != 2)
				return true;
			if (mode == ManBuckrMode.ANLBU && p.getP_anl() == 0)
				return true;
			return false;
		});
		return new ArrayList<>(result.values());
	}

	@Override
	@Cacheable
	public List<Permission> getAllCompactBuckrPermissions(User adminUser, User user, ManBuckrMode mode) throws ServiceException {
		// A null user gives an empty list.
		List<Permission> result = new ArrayList<>();

		if (user != null) {
			final Permission globalPerm;
			List<Buchungskreis> bkList;
			// A global user is expanded over every Buchungskreis, a mandant user only over its
			// mandant's.
			if (user.getMandant().isEmpty()) {
				bkList = SQLHelper.selectAll(getSql(), Buchungskreis.class);
			} else {
				Buchungskreis bkSearch = new Buchungskreis();
				bkSearch.setMandant(user.getMandant());
				bkList = SQLHelper.selectAllSearchKey(getSql(), bkSearch, "SKEY_MANDANT");
			}
			// Rows are keyed "mandant|buckr"; on duplicate keys the later row wins.
			Map<String, Permission> pMap = getServiceProvider().getUserService().getAllPermissions(adminUser, user).stream().collect(Collectors.toMap(
					k -> k.getMandant() + "|" + k.getBuckr(), v -> v, (p1, p2) -> p2, TreeMap::new));
			// The same mode rules as in getAllCompactMandantPermissions, but applied to raw rows
			// before the fallback. A specific row removed by the mode can therefore be replaced by
			// a mandant-wide or global row that passes.
			pMap.entrySet().removeIf(e -> {
				Permission p = e.getValue();
				if (mode == ManBuckrMode.OFFLINE && p.getP_offline() == 0)
					return true;
				if (mode == ManBuckrMode.SYNC && p.getP_offline() != 2)
					return true;
				if ((mode == ManBuckrMode.ADMIN || mode == ManBuckrMode.ADMIN_MIT_EREIGNISPROTOKOLL) && p.getP_admin() == 0)
					return true;
				if (mode == ManBuckrMode.JOURNAL && p.getP_admin() != 2)
					return true;
				if (mode == ManBuckrMode.ANLBU && p.getP_anl() == 0)
					return true;
				return false;
			});
			// The key "|" is a row with empty mandant and empty Buchungskreis, valid everywhere.
			globalPerm = pMap.get("|");
			// For each Buchungskreis the exact row is used, else a clone of the mandant-wide row,
			// else a clone of the global row with mandant and Buchungskreis filled in, else
			// nothing. Example: global row online 1 and row A/01 online 3 give A/01 online 3 and
			// A/02 online 1.
			bkList.forEach(bk -> {
				Permission p = pMap.get(bk.getMandant() + "|" + bk.getBuckr());
				if (p == null) {
					p = pMap.get(bk.getMandant() + "|");
					if (p != null) {
						p = PojoHelper.createPojoClone(p);
						p.setBuckr(bk.getBuckr());
					} else if (globalPerm != null) {
						p = PojoHelper.createPojoClone(globalPerm);
						p.setMandant(bk.getMandant());
						p.setBuckr(bk.getBuckr());
					}
				}
				if (p != null)
					result.add(p);
			});
		}
		return result;
	}

	@Override
	public void logout(User user) {
		try {
			// A journal failure is logged and swallowed, so logout itself never throws.
			getServiceProvider().getJournalService().log("ANMELD", "GOFF", user, 0, "Benutzer abgemeldet.");
		} catch (ServiceException e) {
			B2Protocol.getInstance().error(e);
		}
	}

	@Override
	public String getUseridById(User adminUser, Long id) throws ServiceException {
		User user = getServiceProvider().getUserService().getUserById(adminUser, id);
		// Null when no user has this id.
		return user == null ? null : user.getUserid();
	}

	@Override
	@Cacheable
	public List<User> getAllUserPerMandant(final User adminUser, final Mandant mandant, final Boolean notBlocked) throws ServiceException {
		List<User> result = getAllUserPerMandant(adminUser, mandant);
		// Blocked users are removed only when notBlocked is TRUE; null or false keeps everyone.
		if (notBlocked != null && notBlocked)
			result.removeIf(u -> u.getGesperrt() != null && u.getGesperrt());
		return result;
	}

	/**
	 * Gespeicherte Zugriffsrechte eines Benutzers (ohne geerbte)
	 */
	private List<Permission> getStoredPermissions(User user) throws ServiceException {
		Permission perm = new Permission();
		perm.setMandant(user.getMandant());
		perm.setUserid(user.getUserid());
		// An empty mandant searches by userid alone, so a global user's rows from every mandant
		// are returned.
		return SQLHelper.selectAllSearchKey(getSql(), perm, perm.getMandant().isEmpty() ? "SKEY_USERID" : "SKEY_MANDANT_USERID");
	}

	@Override
	@Cacheable
	public List<Permission> getAllPermissions(User adminUser) throws ServiceException {
		List<Permission> result = new ArrayList<>();
		// Stored rows only, without resolving inheritance, for every user the admin may see.
		for (User user : getServiceProvider().getUserService().getAllUser(adminUser))
			result.addAll(getStoredPermissions(user));
		return result;
	}

	@Override
	@Cacheable
	public List<Permission> getAllPermissionsPerUser(User adminUser, User permUser) throws ServiceException {
		// Unlike the per-mandant variant, this returns the inherited rows of the user's chain,
		// with ids rewritten to this user.
		return getAllPermissions(adminUser, permUser);
	}

	@Override
	@Cacheable
	public List<Permission> getAllPermissionsPerMandant(User adminUser, Mandant mandant, User permUser) throws ServiceException {
		List<Permission> result = new ArrayList<>();
		for (User user : getAllUserPerMandant(adminUser, mandant)) {
			// A null permUser takes every user of the mandant; otherwise only the user with the
			// same id.
			if (permUser == null || permUser.getId().equals(user.getId()))
				result.addAll(getStoredPermissions(user));
		}
		return result;
	}

	/**
	 * Anzahl der Benutzer und Zugriffsrechte, die der Benutzer-Export zum Mandanten bzw. Benutzer liest.
	 */
	@Override
	public Integer getUserPermissionCount(User adminUser, Mandant mandant, User permUserSearch) throws ServiceException {
		List<User> userList = new ArrayList<>(mandant != null ? getAllUserPerMandant(adminUser, mandant) : getServiceProvider().getUserService().getAllUser(adminUser));
		userList.removeIf(u -> permUserSearch != null && !permUserSearch.getId().equals(u.getId()));
		int permCount;
		if (mandant != null)
			permCount = getAllPermissionsPerMandant(adminUser, mandant, permUserSearch).size();
		else if (permUserSearch != null)
			permCount = getAllPermissionsPerUser(adminUser, permUserSearch).size();
		else
			permCount = getAllPermissions(adminUser).size();
		return userList.size() + permCount;
	}

	/**
	 * Diffs the requested permissions against oldPermList by the key "mandant|buckr". Old rows
	 * without a counterpart are deleted, new keys are inserted and changed entries are updated. A
	 * null permList changes nothing. Inserts and updates are skipped for users with a permission
	 * parent, but deletions still run.
	 */
	private void updatePermissions(final User adminUser, final User user, final List<Permission> permList, final List<Permission> oldPermList) throws ServiceException {
		if (permList != null) {
			List<Permission> insList = new ArrayList<>();
			List<Permission> updList = new ArrayList<>();
			Map<String,Mandant> manMap = getServiceProvider().getMandantenService().getAllMandanten(adminUser, ManBuckrMode.ALL).stream().collect(Collectors.toMap(
				k -> k.getMandant(), v -> v, (p1, p2) -> p2, TreeMap::new));
			Map<String,Buchungskreis> buckrMap = getServiceProvider().getMandantenService().getAllBuchungskreise(adminUser, ManBuckrMode.ALL).stream().collect(Collectors.toMap(
				k -> k.getMandant() + "|" + k.getBuckr(), v -> v, (p1, p2) -> p2, TreeMap::new));
			Map<String,Permission> oldPermMap = oldPermList == null ? new TreeMap<>() : oldPermList.stream().collect(Collectors.toMap(
				k -> k.getMandant() + "|" + k.getBuckr(), v -> v, (p1, p2) -> p2, TreeMap::new));
			Map<String,Permission> delPermMap = new TreeMap<>();
			delPermMap.putAll(oldPermMap);
			for (Permission p: permList) {
				// Each entry is cloned with its id cleared so that the caller's list is untouched
				// and the insert gets a new id; a mandant user's rows are forced into its own
				// mandant.
				p = PojoHelper.createPojoClone(p);
				p.setId(null);
				if (!user.getMandant().isEmpty())
					p.setMandant(user.getMandant());
				// Removing matched keys leaves in delPermMap exactly the old rows that the new
				// list no longer contains.
				Permission oldPermission = delPermMap.remove(p.getMandant() + "|" + p.getBuckr());
				if (oldPermission == null)
					insList.add(p);
				else if (!PojoHelper.equals(oldPermission, p))
					updList.add(p);
			}
			for (Permission delPerm: delPermMap.values()) {
				SQLHelper.deleteSearchKey(getSql(), delPerm, "SKEY_MANDANT_USERID_BUCKR");
				// Mandant and Buchungskreis are looked up only for the journal; they are null when
				// the admin cannot see them.
				Mandant permMandant = manMap.get(Optional.ofNullable(delPerm.getMandant()).orElse(""));
				Buchungskreis permBuckr = buckrMap.get(Optional.ofNullable(delPerm.getMandant()).orElse("") + "|" + Optional.ofNullable(delPerm.getBuckr()).orElse(""));
				getServiceProvider().getJournalService().log("PERPUT", "IDEL", permMandant, permBuckr, adminUser, null, delPerm, 0, "Berechtigung von Benutzer \"" + user.getUserid() + "\" gelöscht.");
			}
			if (!insList.isEmpty() || !updList.isEmpty()) {
				if (Optional.ofNullable(user.getPermissionparent()).orElse("").trim().isEmpty()) {
					// Granted admin levels are capped by the admin's own row: first the one for
					// the user's mandant, then the one with mandant null, both for the admin's
					// end-of-chain user with Buchungskreis null.
					final User permUser = getPermUser(adminUser);
					Permission searchPerm = new Permission();
					searchPerm.setMandant(user.getMandant());
					searchPerm.setUserid(permUser.getUserid());
					searchPerm.setBuckr(null);
					// Hat der angemeldete Benutzer dieses spezielle Recht?
					Permission adminPerm = SQLHelper.selectSearchKey(getSql(), searchPerm, "SKEY_MANDANT_USERID_BUCKR");
					if (adminPerm == null) {
						searchPerm.setMandant(null);
						adminPerm = SQLHelper.selectSearchKey(getSql(), searchPerm, "SKEY_MANDANT_USERID_BUCKR");
					}
					for (Permission perm: insList) {
						perm.setUserid(user.getUserid());
						validatePermission(perm, ValidateMode.UPDATE);
						// Any p_admin above 0 is refused when the admin has no such row or holds a
						// lower level, and the whole call stops with that error.
						if (perm.getP_admin() != null && perm.getP_admin() > 0
							&& (adminPerm == null || perm.getP_admin() > adminPerm.getP_admin()))
							throw new ServiceValidationException("Keine Berechtigung zur Änderung der Administrationsrechte.");
						// Any row already stored under the same key is removed first, so an insert
						// whose key was missing from the old list replaces that row instead of
						// colliding with it.
						SQLHelper.deleteSearchKey(getSql(), perm, "SKEY_MANDANT_USERID_BUCKR");
						SQLHelper.insert(getSql(), perm);
						Mandant permMandant = manMap.get(Optional.ofNullable(perm.getMandant()).orElse(""));
						Buchungskreis permBuckr = buckrMap.get(Optional.ofNullable(perm.getMandant()).orElse("") + "|" + Optional.ofNullable(perm.getBuckr()).orElse(""));
						getServiceProvider().getJournalService().log("PERPUT", "IWRT", permMandant, permBuckr, adminUser, null, perm, 0, "Berechtigung für Benutzer \"" + user.getUserid() + "\" hinzugefügt.");
					}
					for (Permission perm: updList) {
						validatePermission(perm, ValidateMode.UPDATE);
						if (perm.getP_admin() != null && perm.getP_admin() > 0 
							&& (adminPerm == null || perm.getP_admin() > adminPerm.getP_admin()))
							throw new ServiceValidationException("Keine Berechtigung zur Änderung der Administrationsrechte.");
						SQLHelper.updateSearchKey(getSql(), perm, "SKEY_MANDANT_USERID_BUCKR");
						Mandant permMandant = manMap.get(Optional.ofNullable(perm.getMandant()).orElse(""));
						Buchungskreis permBuckr = buckrMap.get(Optional.ofNullable(perm.getMandant()).orElse("") + "|" + Optional.ofNullable(perm.getBuckr()).orElse(""));
						// The old row is passed to the journal so that before and after values are
						// logged.
						Permission oldPerm = oldPermMap.get(perm.getMandant() + "|" + perm.getBuckr());
						getServiceProvider().getJournalService().log("PERPUT", "IUPD", permMandant, permBuckr, adminUser, oldPerm, perm, 0, "Berechtigung für Benutzer \"" + user.getUserid() + "\" geändert.");
					}
				}
			}
		}
	}

	private void validatePermission(final Permission perm, final ValidateMode mode) throws ServiceValidationException {
		// Mandant and Buchungskreis may be empty (global or mandant-wide) but not null.
		if (perm.getMandant() == null)
			throw new ServiceValidationException("Mandant erforderlich.", "mandant");
		if (perm.getUserid() == null || perm.getUserid().isEmpty())
			throw new ServiceValidationException("Benutzer-Kennung erforderlich.", "userid");
		if (perm.getBuckr() == null)
			throw new ServiceValidationException("Buchungskreis erforderlich.", "buckr");
		if (mode != ValidateMode.DELETE) {
			// Ranges: online 0 to 4, offline 0 to 2, anl 0 to 4, config 0 to 1, admin 0 to 2 or
			// null; in DELETE mode these are not checked.
			if (perm.getP_online() < 0 || perm.getP_online() > 4)
				throw new ServiceValidationException("Für die Online-Berechtigung sind nur Werte zwischen 0 und 4 gültig.", "p_online");
			if (perm.getP_offline() < 0 || perm.getP_offline() > 2)
				throw new ServiceValidationException("Für die Offline-Berechtigung sind nur Werte zwischen 0 und 2 gültig.", "p_offline");
			if (perm.getP_anl() < 0 || perm.getP_anl() > 4)
				throw new ServiceValidationException("Für die Anlagen-Berechtigung sind nur Werte zwischen 0 und 4 gültig.", "p_anl");
			if (perm.getP_config() < 0 || perm.getP_config() > 1)
				throw new ServiceValidationException("Für die Konfiguration-Berechtigung sind nur Werte zwischen 0 und 1 gültig.", "p_config");
			if (perm.getP_admin() != null && (perm.getP_admin() < 0 || perm.getP_admin() > 2))
				throw new ServiceValidationException("Für die Administrations-Berechtigung sind nur Werte zwischen 0 und 2 gültig.", "p_admin");
			// Each area value be01 to be10 needs its org unit oe01 to oe10: be03 set with oe03
			// empty fails on "be03", while an org unit alone is allowed.
			if (Optional.ofNullable(perm.getOe01()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe01()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 01 muss eine Org.-Einheit angegeben werden.", "be01");
			if (Optional.ofNullable(perm.getOe02()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe02()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 02 muss eine Org.-Einheit angegeben werden.", "be02");
			if (Optional.ofNullable(perm.getOe03()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe03()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 03 muss eine Org.-Einheit angegeben werden.", "be03");
			if (Optional.ofNullable(perm.getOe04()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe04()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 04 muss eine Org.-Einheit angegeben werden.", "be04");
			if (Optional.ofNullable(perm.getOe05()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe05()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 05 muss eine Org.-Einheit angegeben werden.", "be05");
			if (Optional.ofNullable(perm.getOe06()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe06()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 06 muss eine Org.-Einheit angegeben werden.", "be06");
			if (Optional.ofNullable(perm.getOe07()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe07()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 07 muss eine Org.-Einheit angegeben werden.", "be07");
			if (Optional.ofNullable(perm.getOe08()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe08()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 08 muss eine Org.-Einheit angegeben werden.", "be08");
			if (Optional.ofNullable(perm.getOe09()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe09()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 09 muss eine Org.-Einheit angegeben werden.", "be09");
			if (Optional.ofNullable(perm.getOe10()).orElse("").isEmpty() && !Optional.ofNullable(perm.getBe10()).orElse("").isEmpty())
				throw new ServiceValidationException("Für Bereich 10 muss eine Org.-Einheit angegeben werden.", "be10");
		}
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN"}, allEntries = true)
	public void excelImport(User adminUser, Mandant mandant, byte[] data, ExcelImportMode excelImportMode) throws ServiceException {
		// Same as the listener variant but reports no progress.
		excelImport(adminUser, mandant, data, excelImportMode, null);
	}

	@Override
	@Transactional
	@CacheEvict(cacheNames = { "BENUTZER", "BERECHTIGUNGEN"}, allEntries = true)
	public void excelImport(User adminUser, Mandant mandant, byte[] data, ImportMode importMode, ProgressListener listener) throws ServiceException {
		ExcelImportMode excelImportMode;
		// REORG maps to EXCHANGE, which also deletes users missing from the file; any other mode
		// is rejected before any data is read.
		switch (importMode) {
			case INSERT -> excelImportMode = ExcelImportMode.INSERT;
			case UPDATE -> excelImportMode = ExcelImportMode.UPDATE;
			case INSUPD -> excelImportMode = ExcelImportMode.INSUPD;
			case REORG -> excelImportMode = ExcelImportMode.EXCHANGE;
			default -> throw new ServiceValidationException("Importmodus " + importMode + " ist für Benutzer nicht möglich.");
		}
		excelImport(adminUser, mandant, data, excelImportMode, listener);
	}

	/**
	 * Import der Benutzer und Zugriffsrechte; der Fortschritt wird je Benutzer gemeldet.
	 */
	private void excelImport(User adminUser, Mandant mandant, byte[] data, ExcelImportMode excelImportMode, ProgressListener listener) throws ServiceException {
		// All errors are collected in this single exception and thrown at the end only if it holds
		// messages. Unreadable input aborts at once, but the rows that remain are still written
		// even when validation errors were recorded.
		ServiceException errors = new ServiceException("Beim Import der Benutzerliste sind Fehler aufgetreten.");
		// Keys are "mandant|userid"; imported users are added later, so rows in the same file may
		// refer to each other.
		List<String> validUserList = getServiceProvider().getUserService().getAllUser(adminUser).stream()
			.map(u -> u.getMandant() + "|" + u.getUserid())
			.collect(Collectors.toList());
		// The list mixes plain mandant codes with "mandant|buckr" keys. For a global import (blank
		// target mandant) every mandant the admin administers is accepted. The target mandant
		// itself is always added, so "" is valid for a global import.
		List<String> validMandantList = new ArrayList<>();
		if (Optional.ofNullable(mandant.getMandant()).orElse("").trim().isEmpty())
			validMandantList.addAll(getServiceProvider().getMandantenService().getAllMandanten(adminUser, ManBuckrMode.ADMIN).stream()
				.map(m -> m.getMandant())
				.collect(Collectors.toList()));
		validMandantList.add(mandant.getMandant());
		validMandantList.addAll(getServiceProvider().getMandantenService().getAllBuchungskreise(adminUser, ManBuckrMode.ADMIN).stream()
			.map(m -> m.getMandant() + "|" + m.getBuckr())
			.collect(Collectors.toList()));
		List<User> allUserList = new ArrayList<>();
		Map<String,User> insertUserMap = new TreeMap<>();
		Map<String,User> updateUserMap = new TreeMap<>();
		// Starts as every existing user of the target mandant. Each imported userid is removed, so
		// the leftovers are the users missing from the file, which only EXCHANGE deletes.
		Map<String,User> deleteUserMap = getAllUserPerMandant(adminUser, mandant).stream()
			.collect(Collectors.toMap(k -> k.getUserid(), v -> v, (p1, p2) -> p2, TreeMap::new));
		// The same bytes are read twice, once for the "Benutzer" sheet and once for the
		// "Zugriffsrechte" sheet.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
			for (User user: ExcelPojoImport.importStream(User.class, bis, "Benutzer", true)) {
				if (user.getUserid() == null || user.getUserid().isEmpty()) {
					// Rows without a user id are reported under the row's name and otherwise
					// ignored.
					errors.addMessage("Benutzer-Kennung erforderlich.", user.getName());
				} else {
					// Every imported user is forced into the target mandant, whatever the sheet
					// says.
					user.setMandant(mandant.getMandant());
					User origUser = deleteUserMap.remove(user.getUserid());
					// && binds tighter than ||, so a row is inserted if it is new and the mode is
					// not UPDATE, or whenever the mode is INSERT. In INSERT mode existing users
					// still go to insertUser and fail as duplicates; in UPDATE mode new users go
					// to updateUser and fail as not found.
					if (origUser == null && excelImportMode != ExcelImportMode.UPDATE || excelImportMode == ExcelImportMode.INSERT) {
						// A missing password or the "#KEIN PASSWORT#" marker becomes empty; the
						// value is AES-encrypted because insertUser decrypts it before hashing.
						// Login state fields are cleared.
						if (user.getPasswd() == null || user.getPasswd().equals("#KEIN PASSWORT#"))
							user.setPasswd("");
						user.setPasswd(B2Utils.encryptAES(user.getPasswd()));
						user.setPwddate(null);
						user.setFaultylogin(null);
						user.setLastlogin(null);
						user.setLastloginok(null);
						// A userid repeated in the file overwrites the earlier row in the map,
						// while allUserList keeps both rows.
						insertUserMap.put(user.getUserid(), user);
					} else {
						updateUserMap.put(user.getUserid(), user);
					}
					allUserList.add(user);
					validUserList.add(mandant.getMandant() + "|" + user.getUserid());
				}
			}
		} catch (IOException | InvalidFormatException | NoSuchMethodException | SecurityException | IllegalAccessException
			| InvocationTargetException | InstantiationException | ParseException e) {
			throw new ServiceException(e);
		}
		for (User user: allUserList) {
			// A parent must name a user in the target mandant, stored or imported.
			if (!Optional.ofNullable(user.getPermissionparent()).orElse("").trim().isEmpty()
				&& !validUserList.contains(mandant.getMandant() + "|" + user.getPermissionparent()))
				errors.addMessage("Benutzer " + user.getPermissionparent() + " für die Rechte-Vererbung ungültig.", user);
		}

        // Permission rows are grouped by userid alone; mandant is not part of the key.
        Map<String,List<Permission>> permMap = new HashMap<>();
		try (ByteArrayInputStream bis = new ByteArrayInputStream(data)) {
			for (Permission perm: ExcelPojoImport.importStream(Permission.class, bis, "Zugriffsrechte", true)) {
				// Missing cells default to the target mandant, an empty Buchungskreis and level 0,
				// so the later checks never see null.
				if (perm.getMandant() == null) {
					perm.setMandant(mandant.getMandant());
				}
				if (perm.getBuckr() == null) {
					perm.setBuckr("");
				}
				if (perm.getP_online() == null) {
					perm.setP_online(0);
				}
				if (perm.getP_offline() == null) {
					perm.setP_offline(0);
				}
				if (perm.getP_anl() == null) {
					perm.setP_anl(0);
				}
				if (perm.getP_config() == null) {
					perm.setP_config(0);
				}
				if (perm.getP_admin() == null) {
					perm.setP_admin(0);
				}
				// Only the first failing mandant or Buchungskreis rule is reported per row. The
				// admin level is refused on Buchungskreis rows because only mandant-wide rows may
				// carry it.
				if (!validMandantList.contains(perm.getMandant())) {
					errors.addMessage("Mandant " + perm.getMandant() + " ist ungültig.", perm);
				} else if (perm.getMandant().isEmpty() && !perm.getBuckr().isEmpty()) {
					errors.addMessage("Buchungskreis " + perm.getBuckr() + " ohne Mandant angegeben.", perm);
				} else if (!perm.getBuckr().isEmpty() && !validMandantList.contains(perm.getMandant() + "|" + perm.getBuckr())) {
					errors.addMessage("Buchungskreis " + perm.getMandant() + "/" + perm.getBuckr() + " ist ungültig.", perm);
				} else if (!perm.getBuckr().isEmpty() && perm.getP_admin() != 0) {
					errors.addMessage("Auf Buchungskreisebene kann kein Administrationsrecht vergeben werden.", perm);
				}
				// The user must be known in the row's mandant or as a global user.
				if (!validUserList.contains(Optional.ofNullable(perm.getMandant()).orElse("") + "|" + perm.getUserid())
					&& !validUserList.contains("|" + perm.getUserid())) {
					errors.addMessage("Benutzer " + perm.getUserid() + " ist ungültig.", perm);
				}
				// Rows are grouped even when errors were recorded for them, so they still reach
				// insertUser or updateUser.
				List<Permission> permList = permMap.get(perm.getUserid());
				if (permList == null)
					permMap.put(perm.getUserid(), permList = new ArrayList<>());
				permList.add(perm);
			}
		} catch (IOException | InvalidFormatException | NoSuchMethodException | SecurityException | IllegalAccessException
			| InvocationTargetException | InstantiationException | ParseException e) {
			throw new ServiceException(e);
		}
		// Progress steps: deletions count only in EXCHANGE, inserts unless UPDATE, updates unless
		// INSERT. EXCHANGE with 2 leftover, 3 new and 4 existing users gives 9.
		int total = (excelImportMode == ExcelImportMode.EXCHANGE ? deleteUserMap.size() : 0)
			+ (excelImportMode != ExcelImportMode.UPDATE ? insertUserMap.size() : 0)
			+ (excelImportMode != ExcelImportMode.INSERT ? updateUserMap.size() : 0);
		int count = 0;
		// Phases run delete, insert, update; the admin's own record is skipped in each phase but
		// still counted in the progress.
		if (excelImportMode == ExcelImportMode.EXCHANGE) {
			for (User delUser: deleteUserMap.values()) {
				if (listener != null)
					listener.onProgress("Benutzer " + delUser.getUserid(), ++count, total);
				if (!delUser.equals(adminUser)) {
					try {
						// A failed user is recorded with the message of its root cause, and the
						// loop continues with the next one.
						deleteUser(adminUser, delUser);
					} catch (ServiceException e) {
						errors.addMessage(B2Utils.getCause(e).getMessage(), delUser);
					}
				}
			}
		}
		if (excelImportMode != ExcelImportMode.UPDATE) {
			for (User insUser: insertUserMap.values()) {
				if (listener != null)
					listener.onProgress("Benutzer " + insUser.getUserid(), ++count, total);
				if (!insUser.equals(adminUser)) {
					try {
						// Null when the file has no rows for this user, in which case insertUser
						// writes no permissions.
						insertUser(adminUser, insUser, permMap.get(insUser.getUserid()));
					} catch (ServiceException e) {
						errors.addMessage(B2Utils.getCause(e).getMessage(), insUser);
					}
				}
			}
		}
		if (excelImportMode != ExcelImportMode.INSERT) {
			for (User updUser: updateUserMap.values()) {
				if (listener != null)
					listener.onProgress("Benutzer " + updUser.getUserid(), ++count, total);
				if (!updUser.equals(adminUser)) {
					try {
						List<Permission> permList = null;
						if (!updUser.equals(adminUser)) {
							permList = permMap.get(updUser.getUserid());
							// An empty list rather than null means a user without rows in the file
							// loses all stored permissions, as long as it does not inherit.
							if (permList == null)
								permList = new ArrayList<>();
						}
						updateUser(adminUser, updUser, permList);
						// When the sheet has a password column, the password is then set through
						// changePassword. It is encrypted for createPasswordHash, and the marker
						// means empty. The imported initial-password flag decides whether the
						// strict check applies.
						if (updUser.getPasswd() != null) {
							changePassword(adminUser, updUser, B2Utils.encryptAES(updUser.getPasswd().equals("#KEIN PASSWORT#")
								? "" : updUser.getPasswd()));
						}
					} catch (ServiceException e) {
						errors.addMessage(B2Utils.getCause(e).getMessage(), updUser);
					}
				}
			}
		}
		// Thrown after all phases, so the database already holds every successful change.
		if (!errors.isEmpty())
			throw errors;
	}

}
