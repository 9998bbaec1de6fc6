package de.ixnovo.Kai.server.services.anlagenTableauService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.AnlagenTableau;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.User;

/**
 * Loads the asset tableau that applies to a booking area, one entry point per use: dialog, import
 * and export.
 */
public interface AnlagenTableauService {

	AnlagenTableau getDialogTableau(User user, Buchungskreis buckr) throws ServiceException;

	AnlagenTableau getImportTableau(User user, Buchungskreis buckr) throws ServiceException;

	AnlagenTableau getExportTableau(User user, Buchungskreis buckr) throws ServiceException;

}
