/*
 * Stores, reads and maintains Word document templates and per-user print options in the database,
 * and keeps a built-in set of standard templates loaded from classpath resources. Each template
 * has a master row plus its file bytes, which are stored as numbered data packets of at most 512
 * KiB and joined again when read. Standard templates are never stored as packets; their bytes
 * always come from the resource files, and updateStandardDocumentTemplates makes a company code's
 * stored standard rows match the built-in set. Template reads are cached in DOCUMENTTEMPLATES and
 * print options in PRINTOPTIONS, and every write clears the whole cache it affects. Static
 * initialisation must finish before any method runs, because the built-in set is filled while the
 * class loads.
 */
package de.ixnovo.Kai.server.services.berichtsDokumentService;

import de.ixnovo.Annotations.Transactional;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.SQLRuntimeException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.DocumentTemplateData;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.Kai.shared.comparator.DocumentTemplateComparator;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Kai.shared.enumeration.DocumentType;
import de.ixnovo.Office.word.DocumentPropReader;
import de.ixnovo.Office.word.DocumentProperty;
import de.ixnovo.spring.PojoHelper;
import de.ixnovo.spring.SQLHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Implementation of the service for all operations around DocumentTemplate and PrintOptions objects.
 */

@Service
@Primary
@CacheConfig(cacheNames = "DOCUMENTTEMPLATES")
public class BerichtsDokumentServiceImpl extends AbstractKaiServiceImpl implements BerichtsDokumentService {
    /**
     * Max datapack size for bigfiles
     */
    private static final int maxpacket = 512 * 1024;

    /**
     * Looks the name up with a case-insensitive match in the list from getAllDocumentTemplates, so
     * "Brief" also finds "BRIEF"; the first match in list order wins, and null means no template
     * of that company code has the name.
     */
    @Override
    @Cacheable
    public DocumentTemplate getDocumentTemplate(Buchungskreis buckr, String docTemplateName) throws ServiceException {
        for (DocumentTemplate dt : getAllDocumentTemplates(buckr)) {
            if (dt.getName().equalsIgnoreCase(docTemplateName))
                return dt;
        }
        return null;
    }

    /**
     * At client level (company code "0000") this returns every template of the client, including
     * those of all its company codes.
     */
    @Override
    @Cacheable
    public List<DocumentTemplate> getAllDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        // Suchkriterien fuellen
        DocumentTemplate search = new DocumentTemplate();
        search.setMandant(buckr.getMandant());
        List<DocumentTemplate> result = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT");
        // Auf Buchungskreisebene muessen auch die globalen Vorlagen angezeigt werden.
        if (!buckr.getBuckr().equals("0000")) {
            // At company-code level only global rows and the company code's own rows stay, e.g.
            // for "0100" the rows of "0000" and "0100" are kept and those of "0200" are dropped.
            result.removeIf(e -> !e.getBuckr().equals("0000") && !e.getBuckr().equals(buckr.getBuckr()));
        }
        return result;
    }

    /**
     * Only rows flagged as subscribed are returned; the search object carries client, company code
     * and the flag for the search key.
     */
    @Override
    @Cacheable
    public List<DocumentTemplate> getAbonnierteDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        // Suchkriterien fuellen
        DocumentTemplate search = new DocumentTemplate();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setSubscribed(true);
        // At company-code level two queries run on the same search object, which is changed to
        // "0000" between them. The result lists the company code's own subscribed templates first,
        // then the global subscribed ones.
        if (buckr.getBuckr().equals("0000"))
            // bei Mandantenebene muessen nur alle abonnierten Vorlagen angezeigt werden.
            return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED");
        else {
            // bei Buchungskreisebene muessen die abonnierten Vorlagen des BKR angezeigt werden.
            List<DocumentTemplate> result = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED");
            // und zusaetzlich aber noch die globalen abonnierten Vorlagen, die der BKR 0000 hinzufuegen konnte.
            search.setBuckr("0000");
            result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED"));
            return result;
        }
    }

    /**
     * The caller must supply the file name, file size and last-modified date, because validation
     * checks them but only the signature is computed here. Clearing the whole cache keeps cached
     * lists and name lookups from missing the new row.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate insertDocumentTemplate(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        // geklont, da wir das Objekt veraendern wollen
        documentTemplate = (DocumentTemplate) PojoHelper.createPojoClone(documentTemplate);
        // Forcing PUBLIC means insertDocumentTemplateData really writes the packets; a STANDARD
        // type would store no bytes at all.
        documentTemplate.setDoctype(DocumentType.PUBLIC);
        // Daten muessen vorhanden sein
        if (data != null && data.length != 0) {
            // Signatur erzeugen
            try {
                // The signature is set before validation because validateDocumentTemplate rejects
                // a template with no signature.
                documentTemplate.setSignature(Methods2.createSignature(data));
            } catch (Exception e) {
                throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-Signatur.", e, new String[0]);
            }
            validateDocumentTemplate(documentTemplate, false);
            // Stammsatz anlegen
            try {
                SQLHelper.insert(getSql(), documentTemplate);
            } catch (SQLRuntimeException e) {
                // Only a duplicate-key failure from the database becomes a validation error on the
                // name field; any other SQL failure is rethrown unchanged.
                if (e.getCause() instanceof SQLException && getSql().isDuplicateKey(e.getCause()))
                    throw new ServiceValidationException("Druckvorlage \"" + documentTemplate.getName() + "\" bereits vorhanden.", new String[]{"name"});
                else
                    throw e;
            }
            // und danach noch das Dokument in den Datenbereich
            insertDocumentTemplateData(documentTemplate, data);
            // The master row is written before the data packets, and both run in the same
            // transaction.
            return documentTemplate;
        } else
            throw new ServiceValidationException("Dokument erforderlich.", new String[0]);
    }

    /**
     * Without new data only the master row changes, so the file size and signature stay as the
     * caller sent them; with data both are recomputed from the bytes.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate updateDocumentTemplate(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        // geklont, da wir das Objekt veraendern wollen
        documentTemplate = (DocumentTemplate) PojoHelper.createPojoClone(documentTemplate);
        documentTemplate.setDoctype(DocumentType.PUBLIC);
        validateDocumentTemplate(documentTemplate, false);
        // Stammsatz updaten (nicht die noch enthaltenen Daten)
        try {
            // The first update writes the master fields from the caller, so a clash with another
            // template's unique key is reported on the name field before any data is touched.
            SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
        } catch (SQLRuntimeException e) {
            if (e.getCause() instanceof SQLException && getSql().isDuplicateKey(e.getCause()))
                throw new ServiceValidationException("Es existiert bereits ein Bericht mit Namen " + documentTemplate.getName() + ".", new String[]{"name"});
            else
                throw e;
        }
        // Daten hinzugegeben ?
        if (data != null && data.length > 0) {
            // Dateigroesse neu setzen
            documentTemplate.setFilesize((long) data.length);
            // Signatur neu setzen
            try {
                // The file size and signature are computed from the new bytes and saved with a
                // second update, so the master row matches the packets that follow.
                documentTemplate.setSignature(Methods2.createSignature(data));
            } catch (Exception e) {
                throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-S)ignatur", e, new String[0]);
            }
            // Stammsatz mit neuer Dateigroesse und Signatur speichern
            SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
            // die alten Daten loeschen
            deleteDocumentTemplateData(documentTemplate);
            // und neue Daten einfuegen
            insertDocumentTemplateData(documentTemplate, data);
        }
        // The old packets are deleted before the new ones are inserted; otherwise packets from the
        // previous file would stay under the same template id and be read back together with the
        // new ones.
        return documentTemplate;
    }

    /**
     * The row is loaded again by primary key, so only the subscribed flag changes and any other
     * field the caller changed is ignored.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate updateDocumentTemplateSubscriptionState(DocumentTemplate documentTemplate, boolean subscribed) throws ServiceException {
        // das Objekt laden
        documentTemplate = (DocumentTemplate) SQLHelper.select(getSql(), documentTemplate);
        documentTemplate.setSubscribed(subscribed);
        SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
        return documentTemplate;
    }

    /**
     * Deleting checks only client and company code; the master row goes first, and then every data
     * packet with the same client, company code and template id.
     */
    @CacheEvict(allEntries = true)
    @Override
    @Transactional
    public void deleteDocumentTemplate(DocumentTemplate documentTemplate) throws ServiceException {
        // TODO es muessen noch weitere Dinge geloescht werden!
        validateDocumentTemplate(documentTemplate, true);
        SQLHelper.deletePrimaryKey(getSql(), documentTemplate);
        deleteDocumentTemplateData(documentTemplate);
    }

    /**
     * Makes the company code's stored STANDARD templates match the built-in set: missing ones are
     * inserted, existing ones are overwritten, and ones no longer built in are deleted.
     */
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void updateStandardDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        // Alle Standard-Dokumenttemplates fuer diesen Buchungskreis holen
        // mit Template-ID Map
        Map<String, DocumentTemplate> dtMap = new HashMap<>();
        // Existing STANDARD rows are keyed by template id; rows that are still in the map after
        // the loop no longer have a built-in counterpart.
        for (DocumentTemplate dt : getAllDocumentTemplates(buckr)) {
            if (dt.getDoctype() == DocumentType.STANDARD)
                dtMap.put(dt.getTemplateid(), dt);
        }
        // Liste mit "insert" objekten
        List<DocumentTemplate> insertList = new ArrayList<>();
        // Alle Standard-Dokumenttemplates durch Default-Dokumenttemplates ersetzen
        List<DocumentTemplate> dtList = new ArrayList<>(defaultDocumentTemplateList);
        // The loop runs over a copy of the built-in set, in the order given by
        // DocumentTemplateComparator.
        for (DocumentTemplate dtDefault : dtList) {
            DocumentTemplate dt = dtMap.get(dtDefault.getTemplateid());
            if (dt == null) {
                // neue Vorlage
                dt = (DocumentTemplate) PojoHelper.createPojoClone(dtDefault);
                // Die 3 Beteiligten anpassen
                dt.setMandant(buckr.getMandant());
                dt.setBuckr(buckr.getBuckr());
                // A new standard template starts as subscribed for the company code.
                dt.setSubscribed(true);
                insertList.add(dt);
            } else {
                // master inhalt aus default
                DocumentTemplate dtUpd = (DocumentTemplate) PojoHelper.createPojoClone(dtDefault);
                // Die 3 Beteiligten anpassen
                dtUpd.setMandant(buckr.getMandant());
                dtUpd.setBuckr(buckr.getBuckr());
                // An existing template is replaced by a fresh copy of the built-in one with the
                // client and company code set, but it keeps its current subscription state.
                dtUpd.setSubscribed(dt.isSubscribed());
                // updaten
                try {
                    // A failing update is only logged at severe level, and the loop goes on with
                    // the next template.
                    SQLHelper.updateSearchKey(getSql(), dtUpd, "SKEY_MANDANT_BUCKR_TEMPLATEID");
                } catch (Exception e) {
                    B2Protocol.getInstance().severe(e.getMessage());
                }
                // und aus der Map loeschen, da behandelt
                dtMap.remove(dt.getTemplateid());
                // TODO !!!! Hier muessen dann die Daten angepasst werden !!!!!
                // Filesize, Signature, Data, Author, Name, Lastmodified
            }
        }
        // alle nicht mehr verwendeten Standard-Dokumenttemplates loeschen
        SQLHelper.batchDelete(getSql(), new ArrayList<>(dtMap.values()));
        // alle neuen Standard-Dokumenttemplates einfuegen
        List<DocumentTemplate> errorList = SQLHelper.batchInsert(getSql(), insertList);
        // Deletion has already run when a failed insert throws here; the transaction annotation
        // decides whether the deletes are rolled back.
        if (errorList != null && errorList.size() > 0)
            throw new DatabaseException("Fehler beim Abspeichern der Standard-Dokumentvorlagen.");
    }

    /**
     * For STANDARD templates the bytes are read from the classpath resource and not from the
     * database; resource errors become validation errors with the same message.
     */
    @SuppressWarnings("resource")
	@Override
    public byte[] getDocumentTemplateData(DocumentTemplate documentTemplate) throws ServiceException {
        // falls es eine Standard-Vorlage ist: State-of-the-art holen
        if (documentTemplate.getDoctype() == DocumentType.STANDARD) {
            try {
                return createDefaultDocumentTemplateData(documentTemplate);
            } catch (IOException | ServiceException e) {
                throw new ServiceValidationException(e.getMessage(), e, new String[0]);
            }
        }
        // Suchkriterien fuellen
        DocumentTemplateData search = new DocumentTemplateData();
        // The packets are selected by client, company code and template id.
        search.setMandant(documentTemplate.getMandant());
        search.setBuckr(documentTemplate.getBuckr());
        search.setTemplateid(documentTemplate.getTemplateid());
        try {
            // ResultSet ueber die Daten
            ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), search, "SKEY_MANDANT_BUCKR_TEMPLATEID");
            try {
                // Daten zusammensetzen
                int count = 0;
                // The result array has exactly the file size stored in the master row. Packets
                // that hold more bytes are cut off, and if the packets are shorter the tail stays
                // zero.
                byte[] result = new byte[documentTemplate.getFilesize().intValue()];
                while (rs.next()) {
                    DocumentTemplateData dtd = new DocumentTemplateData();
                    SQLHelper.setContent(rs, dtd);
                    // einfuegen
                    System.arraycopy(dtd.getDaten(), 0, result, Math.min(count, result.length), Math.max(0, Math.min(result.length - count, dtd.getDaten().length)));
                    // count grows by the full packet length even when only part was copied, so
                    // once count passes result.length later packets copy zero bytes. Packets are
                    // appended in the order the result set returns them.
                    count += dtd.getDaten().length;
                }
                return result;
            } finally {
                // The result set is closed through the SQL helper, both on return and on failure.
                getSql().close(rs);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * The list is cached per template. Any failure, whether loading the bytes or parsing the
     * document, is logged and leads to the list gathered so far, which is usually empty, and not
     * to an exception.
     */
    @Override
    @Cacheable
    public List<DocumentProperty> getDocumentPropertyList(DocumentTemplate documentTemplate) throws ServiceException {
        List<DocumentProperty> result = new ArrayList<>();
        try {
            byte[] templateData = getDocumentTemplateData(documentTemplate);
            // zu bearbeitendes Dokument da ?
            if (templateData != null) {
                try (InputStream is = new ByteArrayInputStream(templateData)) {
                    // The bytes are opened as an OOXML package, so only .docx-style Word files can
                    // be parsed here.
                    OPCPackage opcPackage = OPCPackage.open(is);
                    XWPFDocument doc = new XWPFDocument(opcPackage);
                    try {
                        // The properties are read from the body elements in document order; the
                        // callback given to the reader does nothing.
                        result.addAll(new DocumentPropReader().processDocument(doc.getBodyElements(), (k, v) -> {
                        }));
                    } finally {
                        // The document is closed in the finally block even when reading the
                        // properties fails, and the try-with-resources block then closes the byte
                        // stream.
                        doc.close();
                    }
                }
            }
        } catch (Throwable t) {
            B2Protocol.getInstance().error(t);
        }
        return result;
    }

    /**
     * Speichert die Daten aus data unter der Blob-Tabelle fuer DOCUMENTTEMPLATEDATA<br>
     *
     * @param documentTemplate zugeh. Stammsatz
     * @param data             speicherfaehiges Byte-Array
     * @throws ServiceException wenn was schief geht
     */
    private void insertDocumentTemplateData(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        // STANDARD templates get no packets, because getDocumentTemplateData reads their bytes
        // from the resources.
        if (documentTemplate.getDoctype() != DocumentType.STANDARD) {
            // Datenobjekt fuellen
            DocumentTemplateData documentTemplateData = new DocumentTemplateData();
            documentTemplateData.setMandant(documentTemplate.getMandant());
            documentTemplateData.setBuckr(documentTemplate.getBuckr());
            documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
            if (documentTemplateData.getDaten() == null) documentTemplateData.setDaten(new byte[0]);
            // Packetlaenge beachten
            long count = 0;
            long packid = 0;
            // The data is cut into packets of at most 512 KiB with ids counting up from 0. For
            // example, 1200000 bytes give packets 0, 1 and 2 with 524288, 524288 and 151424 bytes.
            // An empty array writes no packet.
            while (count < data.length) {
                // Packetnummer setzen
                documentTemplateData.setPackid(packid++);
                // neues Packet vorbereiten
                byte[] datapack = new byte[Math.min(data.length - (int) count, maxpacket)];
                System.arraycopy(data, (int) count, datapack, 0, datapack.length);
                // und setzen
                documentTemplateData.setDaten(datapack);
                // The same data object is reused for each insert, with only the packet id and
                // bytes replaced each time.
                SQLHelper.insert(getSql(), documentTemplateData);
                // und weiter
                count += datapack.length;
            }
        }
    }

    /**
     * Removes every packet of the template in one delete by client, company code and template id.
     */
    private void deleteDocumentTemplateData(DocumentTemplate documentTemplate) throws ServiceException {
        DocumentTemplateData search = new DocumentTemplateData();
        search.setMandant(documentTemplate.getMandant());
        search.setBuckr(documentTemplate.getBuckr());
        search.setTemplateid(documentTemplate.getTemplateid());
        // The delete check needs client, company code and template id, so a missing template id
        // stops the delete from matching more than the one template.
        validateDocumentTemplateData(search, true);
        SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TEMPLATEID");
    }

    /**
     * Prueft den gesetzten Stammsatz auf inhaltliche Fehler.<br>
     *
     * @param isDelete Indikator ob das Objekt zum Loeschen bestimmt ist oder nicht
     * @throws ServiceException falls inhaltliche Fehler vorhanden sind
     */
    private void validateDocumentTemplate(DocumentTemplate documentTemplate, boolean isDelete) throws ServiceException {
        // Client and company code must not be blank, for deletes as well; the other checks run
        // only for insert and update.
        if (documentTemplate.getMandant() == null || documentTemplate.getMandant().trim().length() == 0)
            throw new ServiceValidationException("Mandant erforderlich.", new String[]{"mandant"});
        if (documentTemplate.getBuckr() == null || documentTemplate.getBuckr().trim().length() == 0)
            throw new ServiceValidationException("Buchungskreis erforderlich.", new String[]{"Buckr"});
        if (!isDelete) {
            // The template id must be present, but an empty value passes.
            if (documentTemplate.getTemplateid() == null)
                throw new ServiceValidationException("Template-ID erforderlich.", new String[]{"templateid"});
            if (documentTemplate.getName() == null || documentTemplate.getName().trim().length() == 0)
                throw new ServiceValidationException("Name erforderlich.", new String[]{"name"});
            if (documentTemplate.getDoctype() == null)
                throw new ServiceValidationException("Dokumenttyp erforderlich.", new String[]{"doctype"});
            if (documentTemplate.getDoccat() == null)
                throw new ServiceValidationException("Dokumentkategorie erforderlich.", new String[]{"doccat"});
            if (documentTemplate.getAuthor() != null && documentTemplate.getAuthor().trim().length() == 0) ;
            // The last-modified date, file size, file name and signature must all be set, but
            // their values are not checked further.
            if (documentTemplate.getLastmodified() == null)
                throw new ServiceValidationException("Datum letzte Änderung erforderlich.", new String[]{"lastmodified"});
            if (documentTemplate.getFilesize() == null)
                throw new ServiceValidationException("Dateigröße erforderlich.", new String[]{"filesize"});
            if (documentTemplate.getFilename() == null)
                throw new ServiceValidationException("Dateiname erforderlich.", new String[]{"filename"});
            if (documentTemplate.getSignature() == null)
                throw new ServiceValidationException("Signatur erforderlich.", new String[]{"signature"});
        }
    }

    /**
     * Prueft den gesetzten Datensatz der Dokumentvorlage auf inhaltliche Fehler.<br>
     *
     * @param isDelete Indikator ob das Objekt zum Loeschen bestimmt ist oder nicht
     * @throws ServiceException falls inhaltliche Fehler vorhanden sind
     */
    private void validateDocumentTemplateData(DocumentTemplateData documentTemplateData, boolean isDelete) throws ServiceException {
        // For a delete only the three key fields are needed; packet id and non-empty data are
        // required only when a packet is validated for writing.
        if (documentTemplateData.getMandant() == null || documentTemplateData.getMandant().trim().length() == 0)
            throw new ServiceValidationException("Mandant erforderlich.", new String[]{"mandant"});
        if (documentTemplateData.getBuckr() == null || documentTemplateData.getBuckr().trim().length() == 0)
            throw new ServiceValidationException("Buchungskreis erforderlich.", new String[]{"Buckr"});
        if (documentTemplateData.getTemplateid() == null)
            throw new ServiceValidationException("Template-ID erforderlich.", new String[]{"templateid"});
        if (!isDelete) {
            if (documentTemplateData.getPackid() == null)
                throw new ServiceValidationException("Datenpacket-ID erforderlich.", new String[]{"packid"});
            if (documentTemplateData.getDaten() == null || documentTemplateData.getDaten().length == 0)
                throw new ServiceValidationException("Dokument-Daten erforderlich.", new String[]{"daten"});
        }
    }

    /**
     * Options are cached in their own PRINTOPTIONS cache by user, company code and category, and
     * both print-option write methods clear that cache.
     */
    @Override
    @Cacheable("PRINTOPTIONS")
    public List<PrintOptions> getAllPrintOptions(User user, Buchungskreis buckr, DocumentCategory doccat) throws ServiceException {
        // Vorbereitung des Suchobjekts
        PrintOptions search = new PrintOptions();
        // The client and company code come from the company-code object and the user id from the
        // user, so only that user's options for that category are found.
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        search.setDoccat(doccat);
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_USERID_DOCCAT");
    }

    @Override
    @CacheEvict(cacheNames = "PRINTOPTIONS", allEntries = true)
    public PrintOptions savePrintOptions(User user, PrintOptions printOptions) throws ServiceException {
        // The lookup uses the natural key of client, company code, user id, category and name, so
        // saving again under the same name overwrites the earlier options.
        printOptions = (PrintOptions) PojoHelper.createPojoClone(printOptions);
        PrintOptions oldPO = (PrintOptions) SQLHelper.selectSearchKey(getSql(), printOptions, "SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME");
        // wenn diese bereits gespeichert sind : updaten
        if (oldPO != null) {
            // The stored row's id is copied in so the primary-key update hits that row, whatever
            // id the caller sent.
            printOptions.setId(oldPO.getId());
            SQLHelper.updatePrimaryKey(getSql(), printOptions);
        } else {
            // wenn neu : einfuegen
            printOptions.setId(null);
            SQLHelper.insert(getSql(), printOptions);
        }
        return printOptions;
    }

    @Override
    @CacheEvict(cacheNames = "PRINTOPTIONS", allEntries = true)
    public PrintOptions deletePrintOptions(User user, PrintOptions printOptions) throws ServiceException {
        // Deletes by the same natural key as savePrintOptions, so the id in the argument is not
        // used; the argument is returned unchanged.
        SQLHelper.deleteSearchKey(getSql(), printOptions, "SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME");
        return printOptions;
    }

    /*
     * STATIC METHODS
     */

    /**
     * The available default documents
     */
    private static final Set<DocumentTemplate> defaultDocumentTemplateList = new TreeSet<>(DocumentTemplateComparator.getInstance());

    static {
        // The static template set is declared above this block, so it already exists when the
        // block fills it; the packet size is a constant and can be used here too. A missing list
        // resource leaves the set empty.
        try (InputStream is = Const.class.getResourceAsStream("/documenttemplates/doctemplates.lst")) {
            if (is != null) {
                try (BufferedInputStream bis = new BufferedInputStream(is); BufferedReader br = new BufferedReader(new InputStreamReader(bis))) {
                    String line = null;
                    // Each non-blank line, trimmed, is the file name of one standard template in
                    // the same resource folder.
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty()) {
                            DocumentTemplate dt = createDefaultDocumentTemplate("/documenttemplates/", line);
                            // The file size and signature are computed from the resource bytes
                            // once, while the class loads, and updateStandardDocumentTemplates
                            // copies them into the rows it writes.
                            byte[] data = createDefaultDocumentTemplateData(dt);
                            try {
                                dt.setSignature(Methods2.createSignature(data));
                            } catch (Exception e) {
                                throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-Signatur.", e, new String[0]);
                            }
                            dt.setFilesize((long) data.length);
                            // The set is ordered by DocumentTemplateComparator; if the comparator
                            // finds two templates equal, only the first is kept.
                            defaultDocumentTemplateList.add(dt);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad file name or a missing template file, aborts class
            // initialisation, so the service cannot be created.
            throw new RuntimeException(e);
        }
    }

    /**
     * Erzeugt ein Standard-Dokumenttemplate aus dem uebergebenen Dateinamen. <br>
     *
     * @param documentTemplateFilename der Filename des Templates
     * @return ein Standard-Dokumenttemplate
     * @throws IOException wenn das Objekt nicht geladen bzw. erzeugt werden kann
     */
    private static DocumentTemplate createDefaultDocumentTemplate(String documentTemplateFilePath, String documentTemplateFilename) throws IOException {
        // The folder path and the file name are joined with no separator, so the path must end
        // with a slash.
        String resName = documentTemplateFilePath + documentTemplateFilename;
        try (InputStream is = Const.class.getResourceAsStream(resName)) {
            // Initialisieren
            DocumentTemplate result = new DocumentTemplate();
            // aus den Fileproperties werden die Daten ausgelesen
            Methods2.initDocumentTemplate(is, result);
            // durch die Standard-Namenskonvention werden noch die Kategorie und der Name ermittelt
            String[] s = documentTemplateFilename.split("_", 3);
            // The file name needs at least two underscores. For CAT_01_Brief.docx the split gives
            // CAT, 01 and Brief.docx, the template id STANDARD-CAT_01 and the name Brief. With
            // fewer parts the array access fails.
            result.setTemplateid("STANDARD-" + s[0] + "_" + s[1]);
            // The name is everything before the last dot of the third part; a third part with no
            // dot makes substring throw.
            result.setName(s[2].substring(0, s[2].lastIndexOf(".")));
            result.setFilename(documentTemplateFilename);
            // Built-in templates start as not subscribed; updateStandardDocumentTemplates sets the
            // flag when it inserts them.
            result.setSubscribed(false);
            // The first part of the file name must be exactly the name of a DocumentCategory
            // constant, or valueOf throws IllegalArgumentException.
            result.setDoccat(DocumentCategory.valueOf(s[0]));
            result.setDoctype(DocumentType.STANDARD);
            // Every standard template gets this fixed author, whatever the file properties read
            // above say.
            result.setAuthor("Musterfirma AG");
            return result;
        }
    }

    /**
     * Liest die Datei der Standard-Druckvorlage (Dateiname aus dem DocumentTemplate) und liefert sie als Byte-Array.<br>
     *
     * @param documentTemplate die Standard-Druckvorlage
     * @return the report file as byte array
     * @throws IOException wenn die Datei nicht geladen werden kann
     */
    private static byte[] createDefaultDocumentTemplateData(DocumentTemplate documentTemplate) throws IOException, ServiceException {
        // der Resource Name der Druckvorlage
        String resName = "/documenttemplates/" + documentTemplate.getFilename();
        // Rohdaten holen
        try (InputStream is = Const.class.getResourceAsStream(resName)) {
            // A missing resource is reported as a ServiceException with the full resource path in
            // the message.
            if (is != null) {
                // Byte-Array aufbauen
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    // The resource is read in buffers of up to 512 KiB until read returns -1, so
                    // files of any size are read completely into the output stream.
                    byte[] buf = new byte[maxpacket];
                    int len;
                    while ((len = is.read(buf, 0, buf.length)) != -1)
                        bos.write(buf, 0, len);
                    return bos.toByteArray();
                }
            } else
                throw new ServiceException("Druckvorlage " + resName + " nicht gefunden.", new String[0]);
        }
    }

}
