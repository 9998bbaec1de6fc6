/*
 * Controls the dialog that shows, adds, changes or deletes one license component. onInitContext
 * copies user and permission from the calling ContextLizenz, sets the mode from the action code,
 * and works either on a clone of the selected feature or, for a selected client (LizenzMandant),
 * on clones of all version features that client lacks. Edits stay in the context until doSave
 * writes them into the cloned feature, through uebernehmen or when the user confirms on leaving.
 * LizenzFeatureKaidroid components also manage a list of droid IDs that is edited through four
 * code fields and imported from or exported to text files.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.FileDialog;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureKaidroid;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.Kai.shared.enumeration.ExcelImportMode;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.spring.PojoHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import org.springframework.stereotype.Component;

@Component
public class CtrlLizenzFeature extends B2SubCtrl {

	/**
	 * Passes ContextLizenzFeature to B2SubCtrl as the only context class.
	 */
	public CtrlLizenzFeature() {
		super(new Class[] { ContextLizenzFeature.class });
	}

	/**
	 * User, permission, mode and feature are taken only when the calling context is a
	 * ContextLizenz; an unknown action code leaves caption and mode unchanged. The derived values
	 * then follow in a fixed order, because initButtons reads the list model that initModel
	 * creates.
	 */
	public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException {

		if (newContext instanceof ContextLizenzFeature) {
			ContextLizenzFeature context = (ContextLizenzFeature) newContext;

			if (action.getContext() instanceof ContextLizenz) {
				ContextLizenz contextLizenz = (ContextLizenz) action.getContext();
				context.user = contextLizenz.user;
				context.darfLizenzErstellen = contextLizenz.darfLizenzErstellen;
				
				if (action.getActionCode().equals("!showFeature")) {
					context.setCaption("Komponente anzeigen");
					context.setModeShow();
				} else if (action.getActionCode().equals("!addFeature")) {
					context.setCaption("Komponente hinzufügen");
					context.setModeInsert();
				} else if (action.getActionCode().equals("!updateFeature")) {
					context.setCaption("Komponente ändern");
					context.setModeUpdate();
				} else if (action.getActionCode().equals("!deleteFeature")) {
					context.setCaption("Komponente löschen");
					context.setModeDelete();
				}

				if (contextLizenz.selectedValue instanceof LizenzFeature) {
					context.feature = (LizenzFeature) PojoHelper.createPojoClone(contextLizenz.selectedValue);
					context.feature.setParent(null);
				}
				else if (contextLizenz.selectedValue instanceof LizenzMandant) {
					LizenzMandant lm = (LizenzMandant) contextLizenz.selectedValue;
					// Offers each feature of any version that the client does not have yet; clones
					// found equal by contains are added once, so a feature in several versions
					// appears a single time.
					context.featureList = new ArrayList<>();
					for (LizenzVersion lv : LizenzVersion.VERSIONEN) {
						for (LizenzFeature lf : lv.getFeatureList()) {
							if (lm.getFeature(lf) == null) {
								lf = (LizenzFeature) PojoHelper.createPojoClone(lf);
								lf.setParent(null);
								if (! context.featureList.contains(lf)) {
									context.featureList.add(lf);
								}
							}
						}
					}
					// Preselects the first entry; when the client already has every feature the
					// list is empty and get(0) throws IndexOutOfBoundsException.
					context.feature = context.featureList.get(0);
				}
			}

			// Insert starts licensed with an empty date. Otherwise the stored milliseconds become
			// a Date, null means not licensed, and Const.DATE_MAX is shown as an empty date.
			if (context.isModeInsert()) {
				context.isLicensed = true;
			} else {
				context.gueltigBis = context.feature.getGueltigBis() == null ? null : new Date(context.feature.getGueltigBis());
				context.isLicensed = context.gueltigBis != null;
				if (context.isLicensed && context.gueltigBis.equals(Const.DATE_MAX)) {
					// Maximaldatum als leer interpretieren
					context.gueltigBis = null;
				}
			}
			initInclude(context);
			initModel(context);
			initButtons(context);
		}
	}

	/**
	 * Only the operation code "UP" on a ContextLizenzFeature asks about pending changes and
	 * returns the answer of confirmChanges; every other case returns true.
	 */
	@Override
	public boolean beforeRemoveContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) throws Exception {

		if (opecod.equals("UP") && contextStack.peek() instanceof ContextLizenzFeature) {
			ContextLizenzFeature context = (ContextLizenzFeature) contextStack.peek();
			return confirmChanges(context);
		}

		return true;
	}
	
	/**
	 * Asks only when hasChanges finds a difference: Yes saves and returns true, No discards and
	 * returns true, and Cancel or closing the question sets a status text and returns false.
	 */
	private boolean confirmChanges(ContextLizenzFeature context) throws Exception {
		if (hasChanges(context)) {
			int rc = JOptionPane.showConfirmDialog(context.getWindow().getDesktopPane(), "Sollen die geänderten Daten übernommen werden?", "Daten übernehmen?",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (rc == JOptionPane.YES_OPTION) {
				doSave(context);
			} else if (rc != JOptionPane.NO_OPTION) {
				context.getWindow().setStatusText("Vorgang abgebrochen.");
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Compares the dialog values with the feature as loaded. The first test is true when the
	 * licensed flag and the stored date disagree; for example, a stored null with isLicensed false
	 * gives false == true, so there is no change there. An empty date counts as Const.DATE_MAX, so
	 * licensed with no date against a stored DATE_MAX is no change.
	 */
	private boolean hasChanges(ContextLizenzFeature context) {

		if (context.isLicensed == (context.feature.getGueltigBis() == null)) {
			return true;
		}

		Date compareDate = context.isLicensed ? (context.gueltigBis == null ? Const.DATE_MAX : context.gueltigBis)
				: null;
		if (compareDate != null && context.feature.getGueltigBis() != null
				&& compareDate.getTime() != context.feature.getGueltigBis()) {
			return true;
		}

		// Main components compare the checkbox and the count separately. Droid components compare
		// the ID lists as ArrayLists, which are order sensitive, so the same IDs in another order
		// count as a change.
		if (context.feature instanceof LizenzFeatureMain) {
			LizenzFeatureMain featureMain = (LizenzFeatureMain) context.feature;

			if (context.isMaxInventarAnzahl == (featureMain.getMaxInventarAnzahl() == null)) {
				return true;
			}

			if (!Objects.equals(context.maxInventarAnzahl, featureMain.getMaxInventarAnzahl())) {
				return true;
			}
		} else if (context.feature instanceof LizenzFeatureKaidroid) {
			LizenzFeatureKaidroid featureKaidroid = (LizenzFeatureKaidroid) context.feature;

			if (!new ArrayList<>(featureKaidroid.getIdList())
					.equals(new ArrayList<>(context.droidIdListModel.getElements()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the include name from the feature's simple class name with its first letter in lower
	 * case, so LizenzFeatureMain gives lizenzFeatureMainInclude.xml. The name is kept only if that
	 * resource resolves relative to the context class's package; otherwise includeFile is null.
	 */
	private void initInclude(ContextLizenzFeature context) {

		String includeFileName = context.feature.getClass().getSimpleName();
		// ersten Buchstaben klein machen
		includeFileName = includeFileName.substring(0, 1).toLowerCase() + includeFileName.substring(1) + "Include.xml";
		if (context.getClass().getResource(includeFileName) != null) {
			context.includeFile = includeFileName;
		} else {
			context.includeFile = null;
		}
	}

	/**
	 * Only droid components get a fresh model filled from the feature's IDs; for other types the
	 * previous model stays in place.
	 */
	private void initModel(ContextLizenzFeature context) {
		if (context.feature instanceof LizenzFeatureKaidroid) {
			context.droidIdListModel = new KaiDroidIdListModel();
			context.droidIdListModel.addAll(((LizenzFeatureKaidroid)context.feature).getIdList());
		}
	}

	/**
	 * Editing is allowed only in insert or update mode. Each call reloads maxInventarAnzahl and
	 * its checkbox from the stored feature. For droid components, export needs at least one ID,
	 * and delete needs edit mode plus a selected ID.
	 */
	private void initButtons(ContextLizenzFeature context) {

		context.isLicensedEnabled = context.isModeInsert() || context.isModeUpdate();
		if (context.feature instanceof LizenzFeatureMain) {
			context.maxInventarAnzahl = ((LizenzFeatureMain)context.feature).getMaxInventarAnzahl();

			context.isMaxInventarAnzahlEnabled = context.feature instanceof LizenzFeatureMain
					&& (context.isModeInsert() || context.isModeUpdate());

			context.isMaxInventarAnzahl = context.maxInventarAnzahl != null;
		} else if (context.feature instanceof LizenzFeatureKaidroid) {
			context.isLstDroidIdsEnabled = context.isModeInsert() || context.isModeUpdate();
			context.isEdtCodeEnabled = context.isLstDroidIdsEnabled;
			context.isBtnSaveDroidIDVisible = context.isModeInsert() || context.isModeUpdate();
			context.isBtnDelDroidIDVisible = context.isModeInsert() || context.isModeUpdate();
			context.isBtnImpDroidIDVisible = context.isModeInsert() || context.isModeUpdate();
			context.isBtnExpDroidIDVisible = context.isModeInsert() || context.isModeUpdate();
			context.isBtnSaveDroidIDEnabled = context.isLstDroidIdsEnabled;
			context.isBtnImpDroidIDEnabled = context.isLstDroidIdsEnabled;
			context.isBtnExpDroidIDEnabled = context.droidIdListModel.getSize() > 0;
			context.isBtnDelDroidIDEnabled = context.isLstDroidIdsEnabled && context.selectedDroidId != null;
		}
	}

	/**
	 * Licensed with no date stores Const.DATE_MAX and not licensed stores null. The inventory
	 * limit is kept only when it is checked and above zero, so 0 or a negative count stores null.
	 * Droid components receive the model's current elements.
	 */
	private void doSave(ContextLizenzFeature context) {

		if (context.isLicensed) {
			context.feature.setGueltigBis((context.gueltigBis == null ? Const.DATE_MAX : context.gueltigBis).getTime());
		} else {
			context.feature.setGueltigBis(null);
		}
		if (context.feature instanceof LizenzFeatureMain) {
			LizenzFeatureMain featureMain = (LizenzFeatureMain) context.feature;
			if (context.isMaxInventarAnzahl && context.maxInventarAnzahl != null && context.maxInventarAnzahl > 0) {
				featureMain.setMaxInventarAnzahl(context.maxInventarAnzahl);
			} else {
				featureMain.setMaxInventarAnzahl(null);
			}
		} else if (context.feature instanceof LizenzFeatureKaidroid) {
			LizenzFeatureKaidroid featureKaidroid = (LizenzFeatureKaidroid) context.feature;
			featureKaidroid.setIdList(context.droidIdListModel.getElements());
		}
	}

	/**
	 * Saves only when hasChanges reports a difference, then pops this context from the window.
	 */
	public void uebernehmen(ContextLizenzFeature context) {

		if (hasChanges(context)) {
			doSave(context);
		}
		context.getWindow().popContext();
	}

	/**
	 * Re-derives the include file, list model and flags for whatever feature is now in
	 * context.feature.
	 */
	public void selectedFeatureChanged(ContextLizenzFeature context) {
		
		initInclude(context);
		initModel(context);
		initButtons(context);
	}

	/**
	 * Keeps up to four parts of the selected ID. The -1 limit keeps trailing empty parts, so
	 * "ABCD-EFGH--" yields four parts with code3 and code4 empty, where a plain split would yield
	 * two. Code fields beyond the number of parts keep their previous values.
	 */
	public void selectedDroidIdChanged(ContextLizenzFeature context) {
		
		if (context.selectedDroidId != null) {
			String[] s = context.selectedDroidId.split("-", -1);
			
			if (s.length > 0) {
				context.code1 = s[0];
			}
			if (s.length > 1) {
				context.code2 = s[1];
			}
			if (s.length > 2) {
				context.code3 = s[2];
			}
			if (s.length > 3) {
				context.code4 = s[3];
			}
		}
		else {
			context.code1 = null;
			context.code2 = null;
			context.code3 = null;
			context.code4 = null;
		}
		
		initButtons(context);
	}

	/**
	 * Joins the four fields, each passed through B2Convert.fill with length 4, with '-' between
	 * them. With a selection, the old ID is removed and the new one becomes selected; without one,
	 * the code is only appended.
	 */
	public void saveDroidId(ContextLizenzFeature context) {

		StringBuilder code = new StringBuilder();
		code.append(B2Convert.fill(context.code1, 4)).append("-");
		code.append(B2Convert.fill(context.code2, 4)).append("-");
		code.append(B2Convert.fill(context.code3, 4)).append("-");
		code.append(B2Convert.fill(context.code4, 4));
		
		if (context.selectedDroidId != null) {
			context.droidIdListModel.removeElement(context.selectedDroidId);
			context.selectedDroidId = code.toString();
		}
		
		context.droidIdListModel.addElement(code.toString());
		selectedDroidIdChanged(context);
	}

	/**
	 * Selects the predecessor of the removed ID. For example, removing index 2 of three selects
	 * index 1, and removing index 0 selects the new first entry. An emptied list clears the
	 * selection.
	 */
	public void delDroidId(ContextLizenzFeature context) {
		
		if (context.selectedDroidId != null) {
			int idx = context.droidIdListModel.indexOf(context.selectedDroidId);
			context.droidIdListModel.removeElement(context.selectedDroidId);
			if (context.droidIdListModel.getSize() > 0) {
				if (--idx < 0) {
					idx = 0;
				}
				context.selectedDroidId = context.droidIdListModel.getElementAt(idx);
			}
			else {
				context.selectedDroidId = null;
			}
		}

		selectedDroidIdChanged(context);
	}

	/**
	 * The accessory offers INSERT and EXCHANGE as radio buttons. EXCHANGE starts from a fresh
	 * empty model, while INSERT adds to the current one. Each trimmed line is one ID and lines
	 * already in the model are skipped.
	 */
	public void impDroidId(ContextLizenzFeature context) {

		String fileName;
		final ButtonGroup btnGroup;

		// Dialogspezifischer Accessory-Bereich
		JPanel accessory = new JPanel();
		accessory.setLayout(new BoxLayout(accessory, BoxLayout.Y_AXIS));
		accessory.setBorder(new EmptyBorder(0, 10, 0, 0));
		// Radiobuttons oder auch andere Controls vorbereiten
		accessory.add(new JLabel("<html><b>Import-Modus:</b></html>"));
		btnGroup = new ButtonGroup();
		for (ExcelImportMode eim : new ExcelImportMode[] { ExcelImportMode.INSERT, ExcelImportMode.EXCHANGE }) {
			JRadioButton rdb = new JRadioButton(eim.getCaption());
			rdb.setActionCommand(eim.name());
			btnGroup.add(rdb);
			accessory.add(rdb);
		}
		// Callback zum Anpassen des FileChoosers
		accessory.putClientProperty(FileDialog.FILECHOOSER, new Function<JFileChooser, Void>() {
			@Override
			public Void apply(JFileChooser chooser) {
				// standardButton zum Umschalten der Buttonleiste (De-)Aktivieren...
				JButton defaultButton = chooser.getUI().getDefaultButton(chooser);
				// und erst losgehen, nachdem eine Auswahl getroffen wurde
				defaultButton.setEnabled(false);
				for (Enumeration<AbstractButton> e = btnGroup.getElements(); e.hasMoreElements();) {
					e.nextElement().addActionListener(ae -> {
						defaultButton.setEnabled(true);
					});
				}
				return null;
			}
		});
		// Choosing a file without a mode reopens the dialog. With a mode there is exactly one
		// import attempt, and the loop ends whether reading succeeds or fails.
		while ((fileName = Methods2.showImportFileOpenDialog(context, context.user, context.getCaption(), "Import", "txt", true,
				accessory)) != null) {
			// Kein Import-Modus gewählt
			if (btnGroup.getSelection() == null) {
				fileName = null;
				continue; // und erneut aufrufen...
			}
			String mode = btnGroup.getSelection().getActionCommand();
			ExcelImportMode m = ExcelImportMode.valueOf(mode);
			if (m == ExcelImportMode.EXCHANGE) {
				context.droidIdListModel = new KaiDroidIdListModel();
			}
			String line;
			// The reader uses the platform default charset, and a blank line becomes an
			// empty-string entry unless one is already present.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (context.droidIdListModel.indexOf(line) == -1) {
						context.droidIdListModel.addElement(line);
					}
				}
				// initButtons recomputes the export flag for the possibly replaced model.
				initButtons(context);
				context.getWindow().setStatusText("Datei " + fileName + " importiert.");
				break;
			} catch (Exception e) {
				context.getWindow().setStatusText(e.getMessage());
			}
			break;
		}
	}

	/**
	 * Writes each ID on its own line. Cancelling the dialog or an IOException only sets the status
	 * text.
	 */
	public void expDroidId(ContextLizenzFeature context) {
		
		String fileName = Methods2.showExportFileOpenDialog(context, context.user, "KaiDroidID", null, "Export", "txt", true, true, null);
		if (fileName != null) {
			try (PrintWriter pr = new PrintWriter(new FileWriter(fileName))) {

				context.droidIdListModel.getElements().forEach(e -> pr.println(e));
			} catch (IOException e) {
				context.getWindow().setStatusText(e.getMessage());
			}
		}
		else {
			context.getWindow().setStatusText("Vorgang abgebrochen.");
		}
	}
}
