/*
 * Declares label operations on three levels: EtikettenTyp, EtikettenLayout and EtikettenPosition.
 * Each call receives the acting User, and most are scoped to a Buchungskreis. Records can be
 * fetched by id or by key, listed per Buchungskreis, counted, saved and deleted, and a layout is
 * saved together with its list of positions.
 */
package de.ixnovo.Kai.server.services.etikettenService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.EtikettenLayout;
import de.ixnovo.Kai.pojo.EtikettenPosition;
import de.ixnovo.Kai.pojo.EtikettenTyp;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.BarcodeMode;

import java.util.List;

public interface EtikettenService {

    EtikettenTyp getEtikettenTypById(User user, Long id) throws ServiceException;

    EtikettenLayout getEtikettenLayoutById(User user, Long id) throws ServiceException;

    EtikettenPosition getEtikettenPositionById(User user, Long id) throws ServiceException;

    EtikettenTyp getEtikettenTyp(User user, Buchungskreis buckr, String name) throws ServiceException;

    EtikettenLayout getEtikettenLayout(User user, Buchungskreis buckr, String typ, String layout) throws ServiceException;

    /**
     * A position is identified by the type and layout names plus its row and column within the
     * Buchungskreis.
     */
    EtikettenPosition getEtikettenPosition(User user, Buchungskreis buckr, String typ, String layout, int row, int column) throws ServiceException;

    List<EtikettenTyp> getAllEtikettenTypen(User user, Buchungskreis buckr, boolean vorschau, BarcodeMode barcodeMode) throws ServiceException;

    List<EtikettenLayout> getAllEtikettenLayouts(User user, Buchungskreis buckr, boolean vorschau, BarcodeMode barcodeMode) throws ServiceException;

    List<EtikettenPosition> getAllEtikettenPositionen(User user, Buchungskreis buckr, boolean allLayouts) throws ServiceException;

    /**
     * Unlike the lookups by key, this takes the layout object itself instead of type and layout
     * strings.
     */
    List<EtikettenPosition> getEtikettenPositionen(User user, EtikettenLayout layout) throws ServiceException;

    EtikettenTyp saveEtikettenTyp(User user, EtikettenTyp etyp) throws ServiceException;

    /**
     * The layout and its positions are passed in one call, so implementations can store both
     * together.
     */
    EtikettenLayout saveEtikettenLayout(User user, EtikettenLayout layout, List<EtikettenPosition> positionen) throws ServiceException;

    EtikettenPosition saveEtikettenPosition(User user, EtikettenPosition position) throws ServiceException;

    Boolean deleteEtikettenTyp(User user, EtikettenTyp etyp, boolean withLayouts) throws ServiceException;

    Boolean deleteEtikettenLayout(User user, EtikettenLayout layout)throws ServiceException;

    Boolean deleteEtikettenPosition(User user, EtikettenPosition position) throws ServiceException;

     Boolean checkEtikettenPositionen(User user, List<EtikettenPosition> positionen) throws ServiceException;

    Integer getEtikettenCount(User user, Buchungskreis buckr) throws ServiceException;
}
