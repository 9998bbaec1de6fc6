/*
 * Manages report document templates and per-user print options, keeping template rows and their
 * file contents in separate tables. On write, a template's file is split into packets of at most
 * 512 KiB, and on read those packets are joined back together. STANDARD templates are never stored
 * as packets. They are read from classpath resources named in doctemplates.lst, which the static
 * initializer loads once. Lookups take the template rows of a Mandant and merge those of the
 * asking Buchungskreis with those of Buchungskreis 0000. Lookup results are cached, and every
 * template mutation evicts the whole template cache.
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

@Service
@Primary
@CacheConfig(cacheNames = { "DOCUMENTTEMPLATES" })
public class BerichtsDokumentServiceImpl extends AbstractKaiServiceImpl implements BerichtsDokumentService {

    /**
     * Paketgröße
     */
    private static final int maxpacket = 512*1024;

    // Searches the merged list from getAllDocumentTemplates and compares names case-insensitively,
    // so "Rechnung" matches "RECHNUNG". The first match in list order wins; if nothing matches,
    // null is returned and that null result is cached too.
    @Override
    @Cacheable
    public DocumentTemplate getDocumentTemplate(Buchungskreis buckr, String docTemplateName) throws ServiceException {
        for (DocumentTemplate dt : getAllDocumentTemplates(buckr))
            if (dt.getName().equalsIgnoreCase(docTemplateName))
                return dt;
        return null;
    }

    @Override
    @Cacheable
    public List<DocumentTemplate> getAllDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        // hole die Dokumentvorlagen des Buchungskreises und die von Buchungskreis 0000
        DocumentTemplate search = new DocumentTemplate();
        search.setMandant(buckr.getMandant());
        // Loads every template of the Mandant regardless of Buchungskreis; narrowing happens in
        // memory below.
        List<DocumentTemplate> result = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT");

        // For Buchungskreis 1000, rows of 1000 and 0000 are kept and rows of, say, 2000 are
        // dropped. For Buchungskreis 0000 nothing is removed, so it sees the templates of all
        // Buchungskreise of the Mandant.
        if(!buckr.getBuckr().equals("0000"))
            result.removeIf(e -> (!e.getBuckr().equals("0000")) && (!e.getBuckr().equals(buckr.getBuckr())));

        return result;

    }

    // Returns only subscribed templates: those of the given Buchungskreis plus, for any other
    // Buchungskreis, the subscribed ones of 0000, appended after its own.
    @Override
    @Cacheable
    public List<DocumentTemplate> getAbonnierteDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        DocumentTemplate search = new DocumentTemplate();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setSubscribed(true);

        // Buchungskreis 0000
        if(buckr.getBuckr().equals("0000")) {
            return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED");
        }

        // anderer Buchungskreis: Suche auch in Buchungskreis 0000
        else {
            List<DocumentTemplate> result = SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED");
            // Reuses the same search object, so only the Buchungskreis changes between the two
            // queries; Mandant and subscribed flag stay set.
            search.setBuckr("0000");
            result.addAll(SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_SUBSCRIBED"));
            return result;
        }

    }

    // Stores a new PUBLIC template row and its file packets in one transaction and returns the
    // stored clone, not the argument. The caller must supply file size, file name and the other
    // fields checked by validateDocumentTemplate; only doctype and signature are set here.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate insertDocumentTemplate(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        documentTemplate = PojoHelper.createPojoClone(documentTemplate);

        // Forcing PUBLIC guarantees that insertDocumentTemplateData below actually writes packets,
        // since it skips STANDARD templates.
        documentTemplate.setDoctype(DocumentType.PUBLIC);
        if (data == null || data.length == 0) {
            throw new ServiceValidationException("Dokument erforderlich.");
        }

        try {
            // The signature must be computed before validation, because validateDocumentTemplate
            // rejects a null signature.
            documentTemplate.setSignature(Methods2.createSignature(data));
        } catch (Exception e) {
            throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-Signatur.", e);
        }

        validateDocumentTemplate(documentTemplate, false);

        try {
            SQLHelper.insert(getSql(), documentTemplate);
        } catch (SQLRuntimeException e) {
            // A duplicate-key failure becomes a validation error bound to the "name" field; any
            // other SQL failure is rethrown unchanged.
            if (e.getCause() instanceof SQLException && getSql().isDuplicateKey(e.getCause()))
                throw new ServiceValidationException("Druckvorlage \"" + documentTemplate.getName() + "\" bereits vorhanden.", "name");
            else
                throw e;
        }

        // Packets are written only after the row insert succeeded, so a duplicate name never
        // leaves orphan packets behind.
        insertDocumentTemplateData(documentTemplate,data);

        return documentTemplate;
    }

    // Updates the row by primary key. When new file data is given, the old packets are replaced
    // and the row is written a second time with the new size and signature. Null or empty data
    // keeps the stored file untouched.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate updateDocumentTemplate(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        documentTemplate = PojoHelper.createPojoClone(documentTemplate);

        documentTemplate.setDoctype(DocumentType.PUBLIC);
        validateDocumentTemplate(documentTemplate, false);

        try {
            SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
        } catch (SQLRuntimeException e) {
            if (e.getCause() instanceof SQLException && getSql().isDuplicateKey(e.getCause()))
                throw new ServiceValidationException("Es existiert bereits ein Bericht mit Namen " + documentTemplate.getName() + ".", "name");
            else
                throw e;
        }

        if(data!=null && data.length>0) {
            // The new file size and signature are set after the row update above, so the row is
            // written again below with these values.
            documentTemplate.setFilesize((long)data.length);
            try {
                documentTemplate.setSignature(Methods2.createSignature(data));
            } catch (Exception e) {
                throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-S)ignatur", e);
            }
            // Old packets must go first; otherwise the new packets with pack IDs 0, 1, … would be
            // inserted next to the old ones under the same template ID.
            deleteDocumentTemplateData(documentTemplate);
            insertDocumentTemplateData(documentTemplate,data);
            SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
        }

        return documentTemplate;
    }

    // Rereads the stored row so that only the subscribed flag changes and all other stored fields
    // are written back as they are in the database.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public DocumentTemplate updateDocumentTemplateSubscriptionState(DocumentTemplate documentTemplate, boolean subscribed) throws ServiceException {
        documentTemplate = SQLHelper.select(getSql(), documentTemplate);
        documentTemplate.setSubscribed(subscribed);
        SQLHelper.updatePrimaryKey(getSql(), documentTemplate);
        return documentTemplate;
    }

    // Validation here checks only Mandant and Buchungskreis. deleteDocumentTemplateData
    // additionally requires the template ID before it removes the packets.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void deleteDocumentTemplate(DocumentTemplate documentTemplate) throws ServiceException {
        validateDocumentTemplate(documentTemplate, true);
        SQLHelper.deletePrimaryKey(getSql(), documentTemplate);
        deleteDocumentTemplateData(documentTemplate);
    }

    // Synchronizes the STANDARD rows of a Buchungskreis with the classpath defaults. Missing
    // defaults are inserted as subscribed, existing ones are overwritten but keep their
    // subscription state, and STANDARD rows that no longer have a default are deleted.
    @Override
    @Transactional
    @CacheEvict(allEntries = true)
    public void updateStandardDocumentTemplates(Buchungskreis buckr) throws ServiceException {
        // Keyed by template ID. For a Buchungskreis other than 0000 the source list also holds
        // 0000 rows, and when both share an ID the later list entry replaces the earlier one.
        Map<String, DocumentTemplate> dtMap = new HashMap<>();
        for (DocumentTemplate dt : getAllDocumentTemplates(buckr)) {
            if (dt.getDoctype() == DocumentType.STANDARD) dtMap.put(dt.getTemplateid(), dt);
        }

        List<DocumentTemplate> insertList = new ArrayList<>();

        // Iterates a copy of the static set, in the order given by DocumentTemplateComparator.
        List<DocumentTemplate> dtList = new ArrayList<>(defaultDocumentTemplateList);
        for(DocumentTemplate dtDefault : dtList) {
            DocumentTemplate dt = dtMap.get(dtDefault.getTemplateid());

            if (dt == null) {
                dt = PojoHelper.createPojoClone(dtDefault);
                dt.setMandant(buckr.getMandant());
                dt.setBuckr(buckr.getBuckr());
                dt.setSubscribed(true);
                insertList.add(dt);
                continue;
            }

            DocumentTemplate dtUpd = PojoHelper.createPojoClone(dtDefault);
            dtUpd.setMandant(buckr.getMandant());
            dtUpd.setBuckr(buckr.getBuckr());
            dtUpd.setSubscribed(dt.isSubscribed());

            // update in DB
            try {
                // A failed update is only logged, so one bad row does not stop the remaining
                // defaults from being processed.
                SQLHelper.updateSearchKey(getSql(), dtUpd, "SKEY_MANDANT_BUCKR_TEMPLATEID");
            }
            catch(Exception e) {
                B2Protocol.getInstance().severe(e.getMessage());
            }

            // Removing the entry marks it as still wanted; whatever stays in the map after the
            // loop is deleted below.
            dtMap.remove(dt.getTemplateid());
        }

        // entferne nicht mehr benötigte Defaults
        SQLHelper.batchDelete(getSql(), new ArrayList<>(dtMap.values()));

        // neuanlage
        List<DocumentTemplate> errorList = SQLHelper.batchInsert(getSql(), insertList);
        // batchInsert reports failed rows in a returned list rather than by throwing, so a
        // non-empty list is turned into an exception here to roll back the transaction.
        if (errorList != null && errorList.size() > 0) {
            throw new DatabaseException("Fehler beim Abspeichern der Standard-Dokumentvorlagen.");
        }
    }

    // Returns the file bytes: from the classpath for STANDARD templates, otherwise reassembled
    // from the stored packets. The result length always equals the template's file size.
    @Override
    public byte[] getDocumentTemplateData(DocumentTemplate documentTemplate) throws ServiceException {
        // lese Daten aus den internen Ressourcen
        if (documentTemplate.getDoctype() == DocumentType.STANDARD) {
            try {
                return createDefaultDocumentTemplateData(documentTemplate);
            } catch (IOException | ServiceException e) {
                // Both a missing resource and a read failure surface to callers as a validation
                // error carrying the original message.
                throw new ServiceValidationException(e.getMessage(), e);
            }
        }

        // lese Daten aus der Datenbank
        DocumentTemplateData search = new DocumentTemplateData();
        search.setMandant(documentTemplate.getMandant());
        search.setBuckr(documentTemplate.getBuckr());
        search.setTemplateid(documentTemplate.getTemplateid());
        try {
            ResultSet rs = SQLHelper.selectAllSearchKeyResultSet(getSql(), search, "SKEY_MANDANT_BUCKR_TEMPLATEID");
            try {
                int count = 0;
                // The buffer is sized from the stored file size, not from the packets, so the
                // caller's template must carry the correct size.
                byte[] result = new byte[documentTemplate.getFilesize().intValue()];
                while (rs.next()) {
                    DocumentTemplateData dtd = new DocumentTemplateData();
                    SQLHelper.setContent(rs,dtd);
                    // Packets are appended in result-set order, and the offset and length are
                    // clamped to the buffer. With a size of 1000 and packets of 600 and 600, the
                    // second copies only 400 bytes. Bytes beyond the size are dropped, and a
                    // shorter total leaves trailing zeros.
                    System.arraycopy(dtd.getDaten(), 0, result, Math.min(count, result.length), Math.max(0, Math.min(result.length-count, dtd.getDaten().length)));
                    count += dtd.getDaten().length;
                }

                return result;
            } finally {
                // The result set is closed even when reading a row fails; SQL errors are then
                // wrapped as DatabaseException.
                getSql().close(rs);
            }
        } catch (SQLException e) {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    // Parses the template as a Word (OOXML) document and collects the properties found in its body
    // elements; the callback passed to the reader ignores every key/value pair. Any failure,
    // including non-Word data, is logged and yields the properties collected so far, often an
    // empty list, which is then cached.
    @Override
    @Cacheable
    public List<DocumentProperty> getDocumentPropertyList(DocumentTemplate documentTemplate) throws ServiceException {

        List<DocumentProperty> result = new ArrayList<>();

        try {
            byte[] templateData = getDocumentTemplateData(documentTemplate);
            if (templateData != null) {

                // Closing the stream does not close the XWPFDocument, so the document is closed
                // separately in the finally block.
                try (InputStream is = new ByteArrayInputStream(templateData)) {
                    OPCPackage opcPackage = OPCPackage.open(is);
                    XWPFDocument doc = new XWPFDocument(opcPackage);

                    try {
                        result.addAll(new DocumentPropReader().processDocument(doc.getBodyElements(), (k, v) -> {
                        }));
                    } finally {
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
     * Aus den übergebenen Daten werden Packete gebildet und abgespeichert
     */
    private void insertDocumentTemplateData(DocumentTemplate documentTemplate, byte[] data) throws ServiceException {
        if (documentTemplate.getDoctype() != DocumentType.STANDARD) {
            DocumentTemplateData documentTemplateData = new DocumentTemplateData();
            documentTemplateData.setMandant(documentTemplate.getMandant());
            documentTemplateData.setBuckr(documentTemplate.getBuckr());
            documentTemplateData.setTemplateid(documentTemplate.getTemplateid());
            if (documentTemplateData.getDaten() == null) {
                documentTemplateData.setDaten(new byte[0]);
            }

            long packid = 0;
            for (int count = 0; count < data.length; count += maxpacket) {
                // The same data object is reused for every insert, so only pack ID and bytes
                // differ between rows.
                documentTemplateData.setPackid(packid++);
                byte[] datapack = new byte[Math.min(data.length - count, maxpacket)];
                System.arraycopy(data, count, datapack, 0, datapack.length);
                documentTemplateData.setDaten(datapack);
                SQLHelper.insert(getSql(), documentTemplateData);
            }
        }
    }

    /**
     * Loesche die Daten aus der Datenbank
     */
    private void deleteDocumentTemplateData(DocumentTemplate documentTemplate) throws ServiceException {
        DocumentTemplateData search = new DocumentTemplateData();
        search.setMandant(documentTemplate.getMandant());
        search.setBuckr(documentTemplate.getBuckr());
        search.setTemplateid(documentTemplate.getTemplateid());
        validateDocumentTemplateData(search, true);
        SQLHelper.deleteSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_TEMPLATEID");
    }

    // Throws a validation error naming the first missing field. Delete mode checks only Mandant
    // and Buchungskreis; insert and update also require template ID, name, type, category,
    // last-modified date, file size, file name and signature. Blank strings count as missing for
    // Mandant, Buchungskreis and name.
    private void validateDocumentTemplate(DocumentTemplate documentTemplate, boolean isDelete) throws ServiceException {
        if (documentTemplate.getMandant() == null || documentTemplate.getMandant().trim().length() == 0) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (documentTemplate.getBuckr() == null || documentTemplate.getBuckr().trim().length() == 0) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "Buckr");
        }
        if (!isDelete) {
            if (documentTemplate.getTemplateid() == null) {
                throw new ServiceValidationException("Template-ID erforderlich.", "templateid");
            }
            if (documentTemplate.getName() == null || documentTemplate.getName().trim().length() == 0) {
                throw new ServiceValidationException("Name erforderlich.", "name");
            }
            if (documentTemplate.getDoctype() == null) {
                throw new ServiceValidationException("Dokumenttyp erforderlich.", "doctype");
            }
            if (documentTemplate.getDoccat() == null) {
                throw new ServiceValidationException("Dokumentkategorie erforderlich.", "doccat");
            }
            if (documentTemplate.getAuthor() != null && documentTemplate.getAuthor().trim().length() == 0) {
            }
            if (documentTemplate.getLastmodified() == null) {
                throw new ServiceValidationException("Datum letzte Änderung erforderlich.", "lastmodified");
            }
            if(documentTemplate.getFilesize()==null) {
                throw new ServiceValidationException("Dateigröße erforderlich.", "filesize");
            }
            if(documentTemplate.getFilename()==null) {
                throw new ServiceValidationException("Dateiname erforderlich.", "filename");
            }
            if(documentTemplate.getSignature()==null) {
                throw new ServiceValidationException("Signatur erforderlich.", "signature");
            }
        }
    }

    // Unlike the template check, the template ID is required even in delete mode, so a packet
    // delete can never widen to a whole Buchungskreis.
    private void validateDocumentTemplateData(DocumentTemplateData documentTemplateData, boolean isDelete) throws ServiceException {
        if (documentTemplateData.getMandant() == null || documentTemplateData.getMandant().trim().length() == 0) {
            throw new ServiceValidationException("Mandant erforderlich.", "mandant");
        }
        if (documentTemplateData.getBuckr() == null || documentTemplateData.getBuckr().trim().length() == 0) {
            throw new ServiceValidationException("Buchungskreis erforderlich.", "Buckr");
        }
        if (documentTemplateData.getTemplateid() == null) {
            throw new ServiceValidationException("Template-ID erforderlich.", "templateid");
        }
        if (!isDelete) {
            if (documentTemplateData.getPackid() == null) {
                throw new ServiceValidationException("Datenpacket-ID erforderlich.", "packid");
            }
            if (documentTemplateData.getDaten() == null || documentTemplateData.getDaten().length == 0) {
                throw new ServiceValidationException("Dokument-Daten erforderlich.", "daten");
            }
        }
    }

    // Lists a user's print options for one Buchungskreis and document category; results live in
    // the separate PRINTOPTIONS cache, which the two methods below clear completely.
    @Override
    @Cacheable("PRINTOPTIONS")
    public List<PrintOptions> getAllPrintOptions(User user, Buchungskreis buckr, DocumentCategory doccat) throws ServiceException {
        PrintOptions search = new PrintOptions();
        search.setMandant(buckr.getMandant());
        search.setBuckr(buckr.getBuckr());
        search.setUserid(user.getUserid());
        search.setDoccat(doccat);
        return SQLHelper.selectAllSearchKey(getSql(), search, "SKEY_MANDANT_BUCKR_USERID_DOCCAT");
    }

    // Upserts by Mandant, Buchungskreis, user, category and name: an existing match lends its ID
    // so the update hits that row, otherwise the ID is cleared before inserting. The user argument
    // itself is not read; the keys come from the print options.
    @Override
    @CacheEvict(cacheNames = "PRINTOPTIONS", allEntries = true)
    public PrintOptions savePrintOptions(User user, PrintOptions printOptions) throws ServiceException {
        printOptions = PojoHelper.createPojoClone(printOptions);
        PrintOptions oldPO = SQLHelper.selectSearchKey(getSql(), printOptions, "SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME");
        if(oldPO!=null) {
            printOptions.setId(oldPO.getId());
            SQLHelper.updatePrimaryKey(getSql(), printOptions);
        }
        else {
            printOptions.setId(null);
            SQLHelper.insert(getSql(), printOptions);
        }

        return printOptions;
    }

    @Override
    @CacheEvict(cacheNames = "PRINTOPTIONS", allEntries = true)
    public PrintOptions deletePrintOptions(User user, PrintOptions printOptions) throws ServiceException {
        // Deletes every row matching the same composite key used by savePrintOptions and returns
        // the argument unchanged.
        SQLHelper.deleteSearchKey(getSql(), printOptions, "SKEY_MANDANT_BUCKR_USERID_DOCCAT_NAME");
        return printOptions;
    }

    // Holds the default templates read once at class load. Being a TreeSet, it keeps them sorted
    // by DocumentTemplateComparator and drops any entry that compares equal to one already
    // present.
    private static final Set<DocumentTemplate> defaultDocumentTemplateList = new TreeSet<>(DocumentTemplateComparator.getInstance());

    static {
        /*
         * bewirkt, daß aus dem Ressourcen-Folder documenttemplates eine Liste
         * mit den Dateinamen der Standardberichte (ein Name pro Zeile) geladen wird
         */
        try (InputStream is = Const.class.getResourceAsStream("/documenttemplates/" +  "doctemplates.lst")) {
            // A missing list resource leaves the set empty, so no STANDARD templates exist. An
            // unreadable or missing template file, by contrast, fails class initialization through
            // the RuntimeException below.
            if (is != null) {
                try (BufferedInputStream bis = new BufferedInputStream(is); BufferedReader br = new BufferedReader(new InputStreamReader(bis))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        line = line.trim();
                        if (line.isEmpty()) continue;
                        // The whole template file is read here to compute signature and size, so
                        // the stored metadata matches what getDocumentTemplateData later returns
                        // for STANDARD templates.
                        DocumentTemplate dt = createDefaultDocumentTemplate("/documenttemplates/", line);
                        byte[] data = createDefaultDocumentTemplateData(dt);
                        try {
                            dt.setSignature(Methods2.createSignature(data));
                        } catch (Exception e) {
                            throw new ServiceValidationException("Fehler beim Erzeugen der Dokumenten-Signatur.", e);
                        }
                        dt.setFilesize((long)data.length);
                        defaultDocumentTemplateList.add(dt);
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Builds the metadata of one default template from its file and from the parts of its file
    // name.
    private static DocumentTemplate createDefaultDocumentTemplate(String documentTemplateFilePath, String documentTemplateFilename) throws IOException {
        String resName = documentTemplateFilePath + documentTemplateFilename;

        try (InputStream is = Const.class.getResourceAsStream(resName)) {
            DocumentTemplate result = new DocumentTemplate();

            // Fills the template from the resource stream, which the try-with-resources closes
            // afterwards.
            Methods2.initDocumentTemplate(is, result);

            // Dateiname besteht aus verschiedenen Feldern
            // 1. Dokumentkategorie
            // 2. Template-ID, darf unter einer Dokumentkategorie nur einmal vorkommen
            // 3. Name, darf selbst '_' enthalten und muss daher am Ende stehen
            String[] s = documentTemplateFilename.split("_", 3);
            // Splitting into at most three parts keeps underscores in the name: "A_7_Sales_Q.docx"
            // gives template ID "STANDARD-A_7" and name "Sales_Q". The first part must be the name
            // of a DocumentCategory constant, or valueOf throws.
            result.setTemplateid("STANDARD-" + s[0] + "_" + s[1]);
            result.setName(s[2].substring(0, s[2].lastIndexOf(".")));
            result.setFilename(documentTemplateFilename);

            // Defaults start unsubscribed here; updateStandardDocumentTemplates subscribes newly
            // inserted copies.
            result.setSubscribed(false);
            result.setDoccat(DocumentCategory.valueOf(s[0]));
            result.setDoctype(DocumentType.STANDARD);
            result.setAuthor("Example Software AG");
            return result;
        }
    }

    // Reads the named resource fully into memory in chunks of up to maxpacket bytes; a missing
    // resource raises ServiceException rather than returning null.
    private static byte[] createDefaultDocumentTemplateData(DocumentTemplate documentTemplate) throws IOException, ServiceException {
        String resName = "/documenttemplates/" + documentTemplate.getFilename();
        try (InputStream is = Const.class.getResourceAsStream(resName)) {
            if (is == null) {
                throw new ServiceException("Druckvorlage " + resName + " nicht gefunden.");
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[maxpacket];
            int len;
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                bos.write(buf, 0, len);
            }
            return bos.toByteArray();
        }
    }
}
