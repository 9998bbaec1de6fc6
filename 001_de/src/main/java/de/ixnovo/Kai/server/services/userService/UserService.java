package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Basics.ProgressListener;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ExcelImportMode;
import de.ixnovo.Kai.shared.enumeration.ImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

/**
 * Every method except login takes the calling user first, so each operation is performed on behalf
 * of a known, already logged-in caller.
 */
public interface UserService
{
	/**
	 * Current login
	 *
	 * @param userid
	 * @param password
	 * @param mandant
	 * @param stayLoggedIn
	 *            if the user shall behold a session until the user force him to logoff or the logoff timeout passed
	 * @return a user object
	 * @throws ServiceException
	 *             on errors
	 */
	User login(String userid, String password, String mandant, boolean stayLoggedIn) throws ServiceException;

	/**
	 * Do a secure logout
	 *
	 * @param user
	 *            which shall be logged off
	 */
	void logout(User user);

	/**
	 * Looks up a single user by its numeric id on behalf of the calling user.
	 */
	User getUserById(User user, Long id) throws ServiceException;

	/**
	 * Returns only the login id string of the user with the given numeric id, not the whole user
	 * object.
	 */
	String getUseridById(User user, Long id) throws ServiceException;

	/**
	 * Get all users
	 *
	 * @param user
	 *            caller
	 * @return list of all users
	 */
	List<User> getAllUser(User user) throws ServiceException;

	/**
	 * Get all users of a mandant
	 *
	 * @param user
	 *            caller
	 * @param mandant
	 *            the mandant in which to search
	 * @param notBlocked
	 *            if true, returns only user which are not blocked
	 * @return list of all or not blocked user of a mandant
	 * @throws ServiceException
	 *             on errors
	 */
	List<User> getAllUserPerMandant(User user, Mandant mandant, Boolean notBlocked) throws ServiceException;

	/**
	 * Get all user of a mandant which are already or will be assigned to a specified permission
	 *
	 * @param user
	 *            caller
	 * @param mandant
	 *            search in
	 * @param permissionIds
	 *            permission IDs to search for
	 * @return a list of users or an empty list
	 * @throws ServiceException
	 *             on errors
	 */
	List<User> getAllPermittedUserPerMandant(User user, Mandant mandant, Integer... permissionIds) throws ServiceException;

	/**
	 * Create a new user
	 *
	 * @param user
	 *            reasonable caller
	 * @param userToInsert
	 *            user to insert
	 * @param permissionList
	 *            spezifiy permissions to apply on that user
	 * @return the inserted user
	 * @throws ServiceException
	 *             on errors
	 */
	User insertUser(User user, User userToInsert, List<Permission> permissionList) throws ServiceException;

	/**
	 * Update an existing user
	 *
	 * @param user
	 *            reasonable caller
	 * @param userToUpdate
	 *            the user to update
	 * @param permissionList
	 *            spezifiy permissions to apply on that user
	 * @return returns the updated user
	 * @throws ServiceException
	 *             on errors
	 */
	User updateUser(User user, User userToUpdate, List<Permission> permissionList) throws ServiceException;

	/**
	 * Delete all user information from the database. Also the user permission and optional the user flags
	 *
	 * @param user
	 *            reasonable caller user
	 * @param userToDel
	 *            the user to delete
	 * @return true on success
	 * @throws ServiceException
	 *             on errors
	 */
	Boolean deleteUser(User user, User userToDel) throws ServiceException;

	/**
	 * Reset faulty login attempts of a user
	 *
	 * @param user
	 *            reasonable caller user
	 * @param userToReset
	 *            the user to reset
	 * @return a user object
	 * @throws ServiceException
	 *             on service layer errors
	 */
	User resetFaultyLogin(User user, User userToReset) throws ServiceException;

	/**
	 * Change the password of a user
	 *
	 * @param user
	 *            reasonable caller user
	 * @param userToChange
	 *            user for whom you shall change the password
	 * @param newPwd
	 *            the new password
	 * @return a user object
	 * @throws ServiceException
	 *             on service layer errors
	 */
	User changePassword(User user, User userToChange, String newPwd) throws ServiceException;

	/**
	 * Get the permUser object with all permissions and buckr permissions of the current user
	 *
	 * @param user
	 *            the requesting user
	 * @return the user object
	 * @throws ServiceException
	 *             on errors
	 */
	User getPermUser(User user) throws ServiceException;

	/**
	 * Get single compact buckr permission for the current user
	 *
	 * @param user
	 *            reliable caller
	 * @param basePermUser
	 *            find permissions related to the given user
	 * @param buckr
	 *            the buckr information
	 * @param buckrMode
	 *            the requested permission type
	 * @return compact buckr permission or NULL
	 * @throws ServiceException
	 *             on errors
	 */
	Permission getCompactBuckrPermissions(User user, User basePermUser, Buchungskreis buckr, ManBuckrMode buckrMode) throws ServiceException;

	/**
	 * Get all permissions which are granted to any users
	 *
	 * @param user
	 *            reliable caller
	 * @return a list of all granted permissions
	 */
	List<Permission> getAllPermissions(User user) throws ServiceException;

	/**
	 * Get all permissions of a user (inherited ones included, see getAllPermissionsPerUser)
	 */
	List<Permission> getAllPermissions(User user, User permUser) throws ServiceException;

	/**
	 * Userid of the user whose permissions the given user inherits
	 */
	String getPermUserid(User user) throws ServiceException;

	/**
	 * Get all users of a mandant
	 */
	List<User> getAllUserPerMandant(User user, Mandant mandant) throws ServiceException;

	/**
	 * Get all permissions which are granted to a specified user - detailed permissions with our read/write flags are returned
	 *
	 * @param user
	 *            reliable caller
	 * @param permUser
	 *            find permissions related to the given user
	 * @return a list of permissions or an empty list
	 */
	List<Permission> getAllPermissionsPerUser(User user, User permUser) throws ServiceException;

	/**
	 * Get all permission for a specified user by top mandants ("simple permissions").
	 *
	 * @param user
	 *            reliable caller
	 * @param mandant
	 *            reference mandant in which the user shall search
	 * @return list of compact permissions
	 */
	List<Permission> getAllPermissionsPerMandant(User user, Mandant mandant, User permUser) throws ServiceException;

	/**
	 * Get all mandant permissions. This permissions will contain received permissions.
	 *
	 * @param user
	 *            the reliable caller which can be the same user or another user with higher permissions
	 * @param permUser
	 *            find permissions related to the given user
	 * @param mode
	 *            only include mandant permissions or mandant and all buckr permissions
	 * @return list of compact permissions
	 * @throws ServiceException
	 *             on errors
	 */
	List<Permission> getAllCompactMandantPermissions(User user, User permUser, ManBuckrMode mode) throws ServiceException;

	/**
	 * Get all buchungskreis permissions. This permissions will contain received permissions.
	 *
	 * @param user
	 *            the reliable caller which can be the same user or another user with higher permissions
	 * @param permUser
	 *            find permissions related to the given user
	 * @param mode
	 *            only include buchungskreis permissions or buchungskreis and all mandant permissions
	 * @return a list of compact permissions
	 * @throws ServiceException
	 *             on errors
	 */
	List<Permission> getAllCompactBuckrPermissions(User user, User permUser, ManBuckrMode mode) throws ServiceException;

	/***
	 * Import User aus Excel-spreadsheet CrUd = Create, Update, Delete - Standard IMport USer mit Rollen ==> completer Daten (bis auf Admins)
	 *
	 * @param user
	 *            ausloesender User
	 * @param mandant
	 *            in welchem Mandant wird das importiert?
	 * @param ExcelData
	 *            byte-Array der Excel-Datei
	 * @param importMode
	 *            Delete-All or Create-All zur Entfernung aus LDAP
	 * @param progress
	 *            enable fine grained progress information and control
	 * @throws ServiceException
	 *             bei Fehler
	 */
	void excelImport(User user, Mandant mandant, byte[] ExcelData, ImportMode importMode, ProgressListener progress) throws ServiceException;

	/**
	 * Import User aus Excel-spreadsheet (Modus des Benutzerdialogs)
	 */
	void excelImport(User user, Mandant mandant, byte[] ExcelData, ExcelImportMode importMode) throws ServiceException;

	/* ----- returns the COUNT(user) ==> Pagination ------ */

	Integer getUserPermissionCount(User user, Mandant mandant, User permUserSearch) throws ServiceException;
}
