/*
 * Declares access to a booking area's document templates, their stored content and document
 * properties, and per-user print options by document category. Template content travels as byte
 * arrays, apart from the DocumentTemplate metadata.
 */
package de.ixnovo.Kai.server.services.berichtsDokumentService;

import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.DocumentTemplate;
import de.ixnovo.Kai.pojo.PrintOptions;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.shared.enumeration.DocumentCategory;
import de.ixnovo.Office.word.DocumentProperty;

import java.util.List;

public interface BerichtsDokumentService {

	DocumentTemplate getDocumentTemplate(Buchungskreis buckr, String name) throws ServiceException;

	List<DocumentTemplate> getAllDocumentTemplates(Buchungskreis buckr) throws ServiceException;

	List<DocumentTemplate> getAbonnierteDocumentTemplates(Buchungskreis buckr) throws ServiceException;

	/**
	 * Takes the template's metadata and its content bytes together and returns a DocumentTemplate.
	 */
	DocumentTemplate insertDocumentTemplate(DocumentTemplate doc, byte[] data) throws ServiceException;

	DocumentTemplate updateDocumentTemplate(DocumentTemplate doc, byte[] data) throws ServiceException;

	void deleteDocumentTemplate(DocumentTemplate doc) throws ServiceException;

	/**
	 * Changes the subscription state, given as a boolean, without passing content bytes.
	 */
	DocumentTemplate updateDocumentTemplateSubscriptionState(DocumentTemplate doc, boolean abo) throws ServiceException;

	void updateStandardDocumentTemplates(Buchungskreis buckr) throws ServiceException;

	byte[] getDocumentTemplateData(DocumentTemplate doc) throws ServiceException;

	List<DocumentProperty> getDocumentPropertyList(DocumentTemplate doc) throws ServiceException;

	/**
	 * Takes the user, the booking area and a DocumentCategory together.
	 */
	List<PrintOptions> getAllPrintOptions(User user, Buchungskreis buckr, DocumentCategory category) throws ServiceException;

	PrintOptions savePrintOptions(User user, PrintOptions printOptions) throws ServiceException;

	PrintOptions deletePrintOptions(User user, PrintOptions printOptions) throws ServiceException;

}
