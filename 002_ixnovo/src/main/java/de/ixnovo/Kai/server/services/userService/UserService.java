/*
 * Declares the server's user operations. These are login, fetching users overall or per Mandant,
 * inserting and updating a user together with a permission list, deleting a user, resetting faulty
 * logins, changing a password, permission queries per Buchungskreis or Mandant under a
 * ManBuckrMode, and an Excel import of byte content. Every method except login takes a User as its
 * first argument, and every method declares ServiceException.
 */
package de.ixnovo.Kai.server.services.userService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.ExcelImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;

import java.util.List;

public interface UserService {
	User login(String userId, String password, String clientVersion, boolean force) throws ServiceException;

	User getUserById(User systemUser, Long id) throws ServiceException;

	List<User> getAllUser(User systemUser) throws ServiceException;

	List<User> getAllUserPerMandant(User systemUser, Mandant mandant) throws ServiceException;

	/**
	 * functions is a varargs parameter, so callers may pass no codes at all, in which case the
	 * method receives an empty array, or any number of Integer codes.
	 */
	List<User> getAllPermittedUserPerMandant(User systemUser, Mandant mandant, Integer...functions) throws ServiceException;

	User insertUser(User systemUser, User user, List<Permission> permissionList) throws ServiceException;

	User updateUser(User systemUser, User user, List<Permission> permissionList) throws ServiceException;

	User deleteUser(User systemUser, User user) throws ServiceException;

	User resetFaultyLogin(User systemUser, User user) throws ServiceException;

	User changePassword(User systemUser, User user, String password) throws ServiceException;

	String getPermUserid(User systemUser) throws ServiceException;

	Permission getCompactBuckrPermissions(User systemUser, User user, Buchungskreis buckr, ManBuckrMode editMode) throws ServiceException;

	List<Permission> getAllPermissions(User systemUser, User user) throws ServiceException;

	List<Permission> getAllCompactMandantPermissions(User systemUser, User user, ManBuckrMode manBuckrMode) throws ServiceException;

	List<Permission> getAllCompactBuckrPermissions(User systemUser, User user, ManBuckrMode manBuckrMode) throws ServiceException;

	void excelImport(User currentUser, Mandant mandant, byte[] excelContent, ExcelImportMode importMode) throws ServiceException;
}
