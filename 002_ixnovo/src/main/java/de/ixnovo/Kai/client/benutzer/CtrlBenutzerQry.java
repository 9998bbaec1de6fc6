/*
 * Drives the user overview dialog: on start it works out the administering user, fills the client
 * and booking-area maps, loads the user table for the selected client and derives the button
 * flags. All state lives in the ContextBenutzerQry fields, which every method reads and rewrites.
 * Show, insert, update and delete push a ContextBenutzer, and the result comes back through
 * onUpdateContext as "!insert", "!update" or "!delete". Import and export go through Excel files,
 * and printing runs printListe inside a progress bar. The model must exist before initButtons
 * runs, because that method reads the model's row count.
 */
package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.fehler.ContextFehler;
import de.ixnovo.Kai.client.select.ContextSelect;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.print.layouts.LayoutBenutzerListe;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BenutzerComparator;
import de.ixnovo.Kai.shared.enumeration.ExcelImportMode;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.Office.excel.ExcelFormat;
import de.ixnovo.Office.excel.ExcelPojoExport;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.jGoodies.table.XmlTableDefaultRowSorter;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.javaPrint.output.Preview;
import de.ixnovo.spring.PojoHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Controller für die Benutzerübersicht
 *
 */
@Component
public class CtrlBenutzerQry extends SubCtrl {
	/**
	 * Source of the client, permission and user services used by initialisation, import, export
	 * and printing.
	 */
	@Autowired private ServiceProvider serviceProvider;

	public CtrlBenutzerQry() {
		// das ist der context, um den es in diesem controller geht
		super(ContextBenutzerQry.class);
	}

	/**
	 * B2Dialog wird initialisiert
	 *
	 * @param action Aktion mit old/current context
	 * @param newContext Der neue Context
	 * @throws Throwable Jede Exception
	 */
	@Override
	public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
		// Contexts of any other type are ignored.
		if (newContext instanceof ContextBenutzerQry) {
			ContextBenutzerQry context = (ContextBenutzerQry) newContext;

			// When started from the selection dialog, the user comes from that dialog and the
			// client is looked up through the service; otherwise context.mandant is left as it is.
			if (action.getContext() instanceof ContextSelect) {
				// aus der Auswahlmaske gestartet: Benutzer und Mandant von dort übernehmen
				ContextSelect contextSelect = (ContextSelect) action.getContext();
				context.adminUser = contextSelect.user;
				context.mandant = serviceProvider.getMandantenService().getMandant(context.adminUser, contextSelect.dtaMan.getMandant());
			} else {
				// ansonsten wird der derzeit angemeldete Benutzer genutzt
				context.adminUser = dc.user.getUser();
			}

			// Initialisierung
			initDialog(context);
			// The order matters: initDialog sets selectedMandant, which initModel uses for its
			// query, and initButtons needs the model that initModel creates.
			initModel(context);
			initButtons(context);
		}
	}

	/**
	 * Handles the return from a ContextBenutzer and patches the existing model in place instead of
	 * reloading it.
	 */
	@Override
	public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
		if (newContext instanceof ContextBenutzerQry) {
			ContextBenutzerQry context = (ContextBenutzerQry) newContext;

			if (action.getContext() instanceof ContextBenutzer) {
				ContextBenutzer contextBenutzer = (ContextBenutzer) action.getContext();

				if (action.getActionCode().equals("!insert")) {
					// The edited user is added as a new row.
					context.model.addRowValue(contextBenutzer.editValue);

				} else if (action.getActionCode().equals("!update")) {
					// The old row value is replaced by the edited object, so the selection must
					// follow it; the old reference is no longer in the model.
					context.model.updateRowValue(context.selectedValue, contextBenutzer.editValue);
					context.selectedValue = contextBenutzer.editValue;

				} else if (action.getActionCode().equals("!delete")) {
					// After a delete the row above is selected. Example: deleting row 3 selects
					// row 2; deleting row 0 while rows remain selects the new row 0; deleting the
					// last row leaves no selection.
					int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
					context.model.removeRow(selectedRow);
					if (context.model.getRowCount() > 0) {
						selectedRow--;
						selectedRow = selectedRow < 0 ? 0 : selectedRow;
						context.selectedValue = context.model.getRowValue(selectedRow);
					} else {
						context.selectedValue = null;
					}
				}

				// Initialisierung
				initSelection(context);
				// The selection is dropped if it no longer passes the row filter, and the buttons
				// are then recomputed from the new state.
				initButtons(context);
			}
		}
	}

	/**
	 * Der Dialog wird initialisiert
	 *
	 * @param context Unser context
	 * @throws ServiceException
	 */
	private void initDialog(ContextBenutzerQry context) throws ServiceException {
		// Users allowed to manage users get update mode; all others get read-only show mode, which
		// controls every button flag.
		context.isGlobalAdmin = serviceProvider.getBerechtigungsService().isGlobalAdmin(context.adminUser);
		context.rowFilter = new BenutzerRowFilter(context);
		if (serviceProvider.getBerechtigungsService().darfBenutzerVerwalten(context.adminUser)) {
			context.setModeUpdate();
		} else {
			context.setModeShow();
		}

		// Placeholder with the empty code; in the TreeMap the empty string sorts before any other
		// key, so "Alle Mandanten" comes first.
		Mandant alleMandanten = new Mandant();
		alleMandanten.setMandant("");
		alleMandanten.setBezeichnung("Alle Mandanten");

		Buchungskreis alleBuckr = new Buchungskreis();
		alleBuckr.setMandant(alleMandanten.getMandant());
		alleBuckr.setBuckr("");
		alleBuckr.setBezeichnung("Alle Buchungskreise");

		context.manMap = new TreeMap<>();
		context.manMap.put(alleMandanten.getMandant(), alleMandanten);
		// Hier suchen wir im "ADMIN"-Modus anhand der Berechtigung... entweder Mandant/Buckr anlegen oder administrieren, nicht zeigen!
		context.manMap.putAll(serviceProvider.getMandantenService().getAllMandanten(context.adminUser, ManBuckrMode.ADMIN).stream()
				.collect(Collectors.toMap(Mandant::getMandant, v -> v, (k1, k2) -> k2)));

		// Maps client code to an inner map of booking-area code to Buchungskreis; the empty client
		// code holds only the "all booking areas" placeholder.
		context.bucKrMap = new TreeMap<>();
		Map<String, Buchungskreis> bkMap = new TreeMap<>();
		bkMap.put(alleBuckr.getBuckr(), alleBuckr);
		context.bucKrMap.put(alleMandanten.getMandant(), bkMap);
		// Hier suchen wir im "ADMIN"-Modus anhand der Berechtigung... entweder Mandant/Buckr anlegen oder administrieren, nicht zeigen!
		for (Buchungskreis buckr : serviceProvider.getMandantenService().getAllBuchungskreiseWithParams(context.adminUser, ManBuckrMode.ADMIN)) {
			Map<String, Buchungskreis> buckrMap = context.bucKrMap.get(buckr.getMandant());
			// The first booking area of a client creates that client's inner map, seeded with a
			// copy of the placeholder carrying this client's code under the empty key.
			if (buckrMap == null) {
				// wir besorgen uns einen clone von "alle Buchungskreise", 
				// anpassen an den Mandanten und legen sie unter dem Mandanten ab
				context.bucKrMap.put(buckr.getMandant(), buckrMap = new TreeMap<>());
				alleBuckr = PojoHelper.createPojoClone(alleBuckr);
				alleBuckr.setMandant(buckr.getMandant());
				// A further clone is stored, so later changes to alleBuckr for the next client do
				// not touch this entry.
				buckrMap.put(alleBuckr.getBuckr(), PojoHelper.createPojoClone(alleBuckr));
			}
			// Later booking areas of the same client go into the existing map; a duplicate
			// booking-area code replaces the earlier entry.
			buckrMap.put(buckr.getBuckr(), buckr);
		}

		// als Default-Mandant den Mandanten des aktuellen Users merken
		context.selectedMandant = dc.user.getMandant();
	}

	/**
	 * Die Benutzerliste wird für den ausgewählten Mandanten initialisiert
	 *
	 * @param context Unser context
	 * @throws ServiceException
	 */
	private void initModel(ContextBenutzerQry context) throws ServiceException {
		// The full list is re-queried each time (init, client change, search, import), and a fresh
		// row sorter is built for the new model.
		context.model = new XmlTableModel(serviceProvider.getUserService().getAllUserPerMandant(context.adminUser, context.selectedMandant), BenutzerComparator.getInstance());
		context.rowSorter = new XmlTableDefaultRowSorter(context.model);
	}

	/**
	 * Die Selektion wird verworfen, wenn sie nicht mehr zum Filter passt
	 *
	 * @param context Unser context
	 */
	private void initSelection(ContextBenutzerQry context) {
		// Without a selection there is nothing to check.
		if (context.selectedValue!=null) {
			if (!context.rowFilter.matchesFilter(context, context.selectedValue)) {
				context.selectedValue = null;
			}
		}
	}

	/**
	 * Der Modus der Buttons wird eingestellt
	 *
	 * @param context Unser context
	 */
	private void initButtons(ContextBenutzerQry context) {
		// Show mode offers only the show button; every other mode offers insert, update, delete
		// and import instead.
		context.isBtnShowUserVisible = context.isModeShow();
		context.isBtnShowUserEnabled = context.isBtnShowUserVisible && context.selectedValue != null;

		context.isBtnInsertUserVisible = !context.isModeShow();
		context.isBtnInsertUserEnabled = context.isBtnInsertUserVisible;

		context.isBtnUpdateUserVisible = !context.isModeShow();
		context.isBtnUpdateUserEnabled = context.isBtnUpdateUserVisible && context.selectedValue != null;

		context.isBtnDeleteUserVisible = !context.isModeShow();
		// The administering user cannot delete themselves: delete is disabled when the selection
		// equals adminUser.
		context.isBtnDeleteUserEnabled = context.isBtnDeleteUserVisible && context.selectedValue != null && !context.selectedValue.equals(context.adminUser);

		context.isBtnImportUserVisible = !context.isModeShow();
		context.isBtnImportUserEnabled = context.isBtnImportUserVisible;

		context.isBtnExportUserVisible = true;
		// Export and print are always visible but need at least one row.
		context.isBtnExportUserEnabled = context.model.getRowCount() > 0;

		context.isBtnPrintUserVisible = true;
		context.isBtnPrintUserEnabled = context.model.getRowCount() > 0;
	}

	////////////////////////////////////////////////////////
	// unsere Dialog-Aktionen
	////////////////////////////////////////////////////////
	/**
	 * Die Benutzerliste wird gedruckt
	 *
	 * @param sender Der Sender
	 * @param params Der context
	 * @throws Exception
	 */
	public static String printListe(B2ProgressBar sender, Object[] params) throws Exception {
		// Runs inside B2ProgressBar, which calls it by name with params[0] holding the context.
		ContextBenutzerQry context = (ContextBenutzerQry) params[0];
		List<User> userList = new ArrayList<>();
		// With no selection every row value of the model is printed; otherwise only the selected
		// user is printed.
		if (context.selectedValue == null) {
			userList.addAll(context.model.rowValues());
		} else {
			// nur der ausgewählte Benutzer!
			userList.add(context.selectedValue);
		}

		Preview preview = new Preview();
		// The subtitle is "Global" when no client is selected, otherwise the code and description,
		// for example "01 - Zentrale".
		preview.execute(null, "Benutzerliste", 1, 1, -1,
				new LayoutBenutzerListe(sender, userList,
						context.selectedMandant == null ?
								"Global" :
								context.selectedMandant.getMandant() + " - " + context.selectedMandant.getBezeichnung()));

		// printUser shows this returned text as the status.
		return "Liste gedruckt.";
	}

	public void showUser(ContextBenutzerQry context) {
		context.getWindow().pushContext(new ContextBenutzer());
	}

	public void insertUser(ContextBenutzerQry context) {
		context.getWindow().pushContext(new ContextBenutzer());
	}

	public void updateUser(ContextBenutzerQry context) {
		// Only update checks for a selection here; the other push actions rely on the button
		// flags.
		if (context.selectedValue != null) {
			context.getWindow().pushContext(new ContextBenutzer());
		}
	}

	public void deleteUser(ContextBenutzerQry context) {
		context.getWindow().pushContext(new ContextBenutzer());
	}

	/**
	 * Benutzer-Import aufrufen
	 * 
	 * @param context context
	 * @throws ServiceException
	 * @throws IOException 
	 */
	public void importUser(ContextBenutzerQry context) throws ServiceException, IOException {
		// Adds a side panel to the file dialog with one radio button for each ExcelImportMode; the
		// enum name is the action command so that valueOf can map the choice back.
		JPanel accessory = new JPanel();
		accessory.setLayout(new BoxLayout(accessory, BoxLayout.Y_AXIS));
		accessory.setBorder(new EmptyBorder(0, 10, 0, 0));
		accessory.add(new JLabel("<html><b>Import-Modus:</b></html>"));
		ButtonGroup btnGroup = new ButtonGroup();
		for (ExcelImportMode eim : ExcelImportMode.values()) {
			JRadioButton rdb = new JRadioButton(eim.getCaption());
			rdb.setActionCommand(eim.name());
			btnGroup.add(rdb);
			accessory.add(rdb);
		}
		// der Öffnen-Button wird erst nach Wahl eines Import-Modus freigegeben
		accessory.putClientProperty(FileDialog.FILECHOOSER, new Function<JFileChooser, Void>() {
			@Override
			public Void apply(JFileChooser chooser) {
				JButton defaultButton = chooser.getUI().getDefaultButton( chooser );
				defaultButton.setEnabled(false);
				Enumeration<AbstractButton> e = btnGroup.getElements();
				while (e.hasMoreElements()) {
					e.nextElement().addActionListener(ae -> {
						defaultButton.setEnabled(true);
					});
				}
				return null;
			}
		});
		try {
			String fileName;
			// The dialog reopens while a file is chosen but no mode is selected; cancelling
			// returns null and ends the loop.
			while ((fileName = Methods2.showImportFileOpenDialog(context, context.adminUser, context.getCaption(), "Import", "|xlsx|xls|", true, accessory)) != null) {
				if (btnGroup.getSelection()==null) {
					fileName = null;
					continue;
				}
				String mode = btnGroup.getSelection().getActionCommand();
				ExcelImportMode excelImportMode = ExcelImportMode.valueOf(mode);
				// The whole file is read into memory and sent with the selected client and mode;
				// on success the list is reloaded and the loop ends.
				serviceProvider.getUserService().excelImport(context.adminUser, context.selectedMandant, Files.readAllBytes(new File(fileName).toPath()), excelImportMode);
				initModel(context);
				initButtons(context);
				context.getWindow().setStatusText("Datei "+fileName+" importiert.");
				break;
			}
		} catch (ServiceException e) {
			// Every ServiceException sets its message as status, but the error dialog opens only
			// when the exception is not empty; IOExceptions propagate to the caller.
			if (!e.isEmpty()) {
				context.exception = e;
				context.getWindow().pushContext(new ContextFehler());
			}
			context.getWindow().setStatusText(e.getMessage());
		}
	}

	public void exportUser(ContextBenutzerQry context) throws IOException {
		String title = "Benutzer";
		String subtitle = null;
		// The suggested name combines client code and user id. Example: client "01" with user
		// "abc" gives "01-abc"; the all-clients placeholder has an empty code, so only "abc" is
		// used.
		if (!context.selectedMandant.getMandant().isEmpty()) {
			subtitle = context.selectedMandant.getMandant();
		}
		if (context.selectedValue!=null) {
			if (subtitle != null) {
				subtitle = subtitle + "-" + context.selectedValue.getUserid();
			} else {
				subtitle = context.selectedValue.getUserid();
			}
		}
		String fileName = Methods2.showExportFileOpenDialog(context, context.adminUser, title, subtitle, "Export", "xlsx;xls", true, true, null);
		if (fileName!=null) {
			List<User> userList = new ArrayList<>();
			List<Permission> permList = new ArrayList<>();
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName))) {
				for (User u : context.model.rowValues()) {
					if (context.selectedValue != null) {
						// Reference comparison: with a selection, only that exact row object is
						// exported.
						if (context.selectedValue != u) {
							continue;
						}
					}
					// The clone is cleared of its password, leaving the table's object untouched.
					u = PojoHelper.createPojoClone(u);
					userList.add(u);
					u.setPasswd(null);
					// Permissions are collected only for users whose permission parent is null or
					// blank.
					if (Optional.ofNullable(u.getPermissionparent()).orElse("").trim().isEmpty()) {
						permList.addAll(serviceProvider.getUserService().getAllPermissions(context.adminUser, u));
					}
				}
				// The format follows the file extension, ignoring case: ".xlsx" gives XLSX,
				// anything else gives XLS.
				ExcelPojoExport<User> epe = new ExcelPojoExport<>(os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
				epe.run("Benutzer", userList);
			} catch (Exception e) {
				throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
			}
			// A second pass reads the workbook just written, appends the permissions sheet and
			// writes the result to a temp file, which then replaces the target file.
			File tmpFile = File.createTempFile("kai", null);
			try (InputStream is = new BufferedInputStream(new FileInputStream(fileName));
				 OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile))) {
				ExcelPojoExport<Permission> epe = new ExcelPojoExport<>(is, os, fileName.toUpperCase().endsWith(".XLSX") ? ExcelFormat.XLSX : ExcelFormat.XLS);
				if (!context.selectedMandant.getMandant().isEmpty()) {
					// When a single client is selected, its column is left out of the permissions
					// sheet.
					epe.addSuppressedColumns(new String[]{"Mandant"}); // Spalte Mandant weg!
				}
				if (permList.isEmpty()) {
					// At least one empty row is added, so the sheet is always written.
					permList.add(new Permission()); // mind. ein leerer Satz
				}
				epe.run("Zugriffsrechte", permList);
			} catch (Exception e) {
				throw new RuntimeException("Datei \"" + fileName + "\" konnte nicht erstellt werden.\n\n" + e.getMessage(), e);
			} finally {
				// This runs whether or not the second pass succeeded.
				File newFile = new File(fileName);
				newFile.delete();
				B2Utils.copyFile(tmpFile.getAbsolutePath(), newFile.getAbsolutePath());
			}
			context.getWindow().setStatusText("Datei "+fileName+" erstellt.");
			// On success the status is set and the file is opened.
			Methods.openDocument(fileName);
		} else {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
		}
	}

	public void printUser(ContextBenutzerQry context) {
		// Runs printListe through the progress bar; the status shows the returned text, else the
		// last exception's message, else a cancel notice.
		B2ProgressBar pbar = new B2ProgressBar("Drucken", CtrlBenutzerQry.class, "printListe", new Object[]{context});
		pbar.start();
		if (pbar.getResult() != null) {
			context.getWindow().setStatusText((String) pbar.getResult());
		} else if (pbar.getLastException() != null) {
			context.getWindow().setStatusText(pbar.getLastException().getMessage());
		} else if (pbar.isCancelled()) {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
		}
	}

	public void selectedMandantChanged(ContextBenutzerQry context) throws ServiceException {
		// The old selection belongs to the previous client's list, so it is cleared before
		// reloading.
		context.selectedValue = null;
		initModel(context);
		initButtons(context);
	}

	public void selectedBenutzerChanged(ContextBenutzerQry context) throws ServiceException {
		initButtons(context);
	}

	public void search(ContextBenutzerQry context) throws ServiceException {
		initModel(context);
		// Search reloads the list and then drops a selection that the filter now hides.
		initSelection(context);
		initButtons(context);
	}

	/**
	 * A double click edits when update is enabled and only shows otherwise; with no selection it
	 * returns "REFR".
	 */
	public String getDbClickAction(ContextBenutzerQry context) {
		if (context.selectedValue != null) {
			return context.isBtnUpdateUserEnabled ? "!updateUser" : "!showUser";
		} else {
			return "REFR";
		}
	}

	public String getLastLoginStatus(final User user) {
		// Users who never logged in get an empty status.
		if (user.getLastlogin() == null) {
			return "";
		}
		// "FEHLER" appears only when lastloginok is explicitly false; null counts as OK.
		return (user.getLastloginok() != null && !user.getLastloginok()) ? "FEHLER" : "OK";
	}

	public String getFaultyLogin(final User user) {
		if (user.getLastlogin() == null) {
			return "";
		}
		// The count appears only after a login and only when it is non-zero, for example 3 becomes
		// "3".
		return (user.getFaultylogin() == null || user.getFaultylogin() == 0) ? "" : ("" + user.getFaultylogin());
	}

	public String isGesperrt(final User user) {
		// "X" marks locked users; null counts as not locked.
		return (user.getGesperrt()==null || !user.getGesperrt()) ? "" : "X";
	}

}
