/*
 * Drives the dialog for creating, showing, changing and deleting a user together with that user's
 * table of permissions. onInitContext takes the user, the admin user, the mandant and the lookup
 * maps from the calling query context, then runs initDialog, initModel, initMandanten,
 * initBuchungskreise and initButtons in that order. Each step reads fields of ContextBenutzer that
 * the step before it filled. onUpdateContext applies the result of a permission sub-dialog to the
 * table and rebuilds the derived maps and buttons. beforeRemoveContext asks whether to save
 * unsaved edits before the dialog closes on "UP".
 */
package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.Methods2;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.client.password.ContextPassword;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BuckrStringComparator;
import de.ixnovo.Kai.shared.comparator.PermissionComparator;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2DialogWindow;
import de.ixnovo.jGoodies.table.model.XmlTableModel;
import de.ixnovo.spring.PojoHelper;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that reaches the user service through the injected ServiceProvider; all state of one
 * dialog lives in the ContextBenutzer passed to each method, not in this controller.
 */
@Component
public class CtrlBenutzer extends SubCtrl {

  @Autowired
  private ServiceProvider serviceProvider;

  /**
   * Konstruktor
   */
  public CtrlBenutzer() {
    super(ContextBenutzer.class);
  }

  @Override
  public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {

    if (newContext instanceof ContextBenutzer) {
      ContextBenutzer context = (ContextBenutzer) newContext;

      // The fields are copied only when the dialog was opened from the user query; a selected User
      // means the dialog works on the createPojoClone result, otherwise it starts from a new User
      // of the selected mandant.
      if (action.getContext() instanceof ContextBenutzerQry) {

        var contextBenutzerQry = (ContextBenutzerQry) action.getContext();

        if (contextBenutzerQry.selectedValue instanceof User) {
          context.editValue = PojoHelper.createPojoClone(contextBenutzerQry.selectedValue);
        } else {
          context.editValue = new User();
          context.editValue.setMandant(contextBenutzerQry.selectedMandant.getMandant());
        }
        context.adminUser = contextBenutzerQry.adminUser;
        context.mandant = contextBenutzerQry.selectedMandant;
        context.origManMap = contextBenutzerQry.manMap;
        context.origBuckrMap = contextBenutzerQry.bucKrMap;
        // permissionParentMap offers possible permission parents: every other listed user whose
        // parent chain does not lead back to the edited user. Example with A→B and B→C while
        // editing C: A's chain reaches C, B's parent is C, so both are left out. This keeps a
        // parent from being one of the user's own descendants. For a new user with no userid the
        // list is empty, so no parent is offered.
        List<String> permissionChildren = getPermissionChildren(context.editValue, contextBenutzerQry.model.rowValues());
        context.permissionParentMap = new TreeMap<>();
        for (User u : contextBenutzerQry.model.rowValues()) {
          if (!u.equals(context.editValue) && permissionChildren.contains(u.getUserid())) {
            context.permissionParentMap.put(u.getUserid(), u);
          }
        }
      }

      // Order matters: initModel needs adminUser and permissionParentMap, initMandanten and
      // initBuchungskreise read the model, and initButtons counts bucKrMap.
      initDialog(action, context);
      initModel(context);
      initMandanten(context);
      initBuchungskreise(context);
      initButtons(context);
      // In insert mode the edited value may come from an existing row, so identity, password and
      // login state are cleared, and so is the userid of every permission row, making the save
      // create a new user.
      if (context.isModeInsert()) {
        context.editValue.setId(null);
        context.editValue.setUserid(null);
        context.editValue.setPasswd(null);
        context.editValue.setFaultylogin(0);
        context.editValue.setGesperrt(null);
        context.editValue.setLastlogin(null);
        context.editValue.setLastloginok(null);
        context.editValue.setPwddate(null);
        context.editValue.setUserid(null);
        for (Permission perm : context.model.rowValues()) {
          perm.setUserid(null);
        }
      }

      // Snapshot taken after all resets, so hasChanges only reports edits the user made. When the
      // email is null the snapshot holds "" instead.
      context.origValue = PojoHelper.createPojoClone(context.editValue);
      if (context.editValue.getEmail() == null)
        context.origValue.setEmail("");
    }
  }

  @Override
  public void onUpdateContext(B2Action action, B2DialogContext newContext) throws Throwable {
    if (newContext instanceof ContextBenutzer) {
      ContextBenutzer context = (ContextBenutzer) newContext;

      // Only returns from the permission sub-dialog are handled; its action code says whether its
      // editValue is added, replaces the selected row or removes it.
      if (action.getContext() instanceof ContextBerechtigung) {

        var contextBerechtigung = (ContextBerechtigung) action.getContext();

        if (action.getActionCode().equals("!insert")) {

          context.model.addRowValue(contextBerechtigung.editValue);

        } else if (action.getActionCode().equals("!update")) {

          context.model.updateRowValue(context.selectedValue, contextBerechtigung.editValue);
          context.selectedValue = contextBerechtigung.editValue;

        } else if (action.getActionCode().equals("!delete")) {

          // After a delete the row above becomes selected. Example: removing row 2 of 3 selects
          // row 1, and removing row 0 clamps -1 to 0. An emptied table clears the selection.
          int selectedRow = context.model.getRowIndexFrom(context.selectedValue);
          context.model.removeRow(selectedRow);
          if (context.model.getRowCount() > 0) {
            selectedRow--;
            if (selectedRow < 0)
              selectedRow = 0;
            context.selectedValue = context.model.getRowValue(selectedRow);
          } else {
            context.selectedValue = null;
          }

        }
        // Adding or removing a permission changes which mandant/buchungskreis pairs are still
        // free, so the maps and buttons are rebuilt.
        initMandanten(context);
        initBuchungskreise(context);
        initButtons(context);
      }
    }
  }

  @Override
  public boolean beforeRemoveContext(B2DialogContext context) throws Throwable {

    // Only an "UP" action leads to the save prompt; returning false keeps the dialog open.
    if (context.getAction().getActionCode().equals("UP")
        && context instanceof ContextBenutzer) {
      return confirmChanges((ContextBenutzer) context);
    } else {
      return true;
    }
  }

  /**
   * Cancel or closing the prompt returns false and keeps the dialog. "No" returns true and drops
   * the edits. "Yes" saves first and then replaces the action with "!insert" or "!update", so the
   * code that receives the action learns the kind of save.
   */
  private boolean confirmChanges(ContextBenutzer context) throws Exception {
    if (hasChanges(context)) {
      B2DialogWindow window = context.getWindow();
      int rc = JOptionPane.showConfirmDialog(window.getDesktopPane(), "Sollen die Änderungen gespeichert werden?", "Benutzerdaten speichern?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (rc == JOptionPane.CANCEL_OPTION || rc == JOptionPane.CLOSED_OPTION) {
        return false;
      } else if (rc == JOptionPane.YES_OPTION) {
        if (context.isModeInsert()) {
          doInsert(context);
        } else {
          doUpdate(context);
        }

        if (context.getAction().getActionCode().equals("UP")) {
          context.setAction(new B2Action(context, context.getAction().getSender(),
              context.isModeInsert() ? "!insert" : "!update", null));
        }
      }
    }
    return true;
  }

  /**
   * Liegen Änderungen am Benutzer vor?
   *
   * @param context {@link ContextBenutzer}
   * @return
   */
  private boolean hasChanges(ContextBenutzer context) {
    if (!PojoHelper.equals(context.editValue, context.origValue))
      return true;

    return hasPermissionChanges(context);
  }

  /**
   * Liegen Änderungen an den Berechtigungen vor?
   *
   * @param context {@link ContextBenutzer}
   * @return
   */
  private boolean hasPermissionChanges(ContextBenutzer context) {
    // Compares by position, so the same permissions in a different order also count as a change.
    List<Permission> permList = context.model.rowValues();
    if (permList.size() != context.origPermList.size())
      return true;

    for (int i = 0; i < permList.size(); i++) {
      if (!PojoHelper.equals(permList.get(i), context.origPermList.get(i)))
        return true;
    }

    return false;
  }

  /**
   * Initialisieren des Dialogs
   *
   * @param action  aktuelle Aktion
   * @param context Benutzerkontext
   */
  private void initDialog(B2Action action, ContextBenutzer context) {

    // An empty mandant code marks the global view across all mandants, which initMandanten and
    // getName also test.
    context.isGlobal = context.mandant.getMandant().isEmpty();
    if (action.getActionCode().equals("!insertUser")) {
      context.setModeInsert();
      context.setCaption("Benutzer hinzufügen");
    } else if (action.getActionCode().equals("!updateUser")) {
      // An admin who opens himself only gets show mode. Action codes other than the three listed
      // leave the mode unchanged.
      if (context.adminUser.equals(context.editValue)) {
        context.setModeShow();
        context.setCaption("Benutzer anzeigen");
      } else {
        context.setModeUpdate();
        context.setCaption("Benutzer ändern");
      }
    } else if (action.getActionCode().equals("!deleteUser")) {
      context.setModeDelete();
      context.setCaption("Benutzer löschen");
    }
  }

  /**
   * Abzufragende Tabelle initialisieren
   *
   * @throws ServiceException
   */
  private void initModel(ContextBenutzer context) throws ServiceException {

    List<Permission> permList;

    // Without a permission parent the user's own permissions are loaded. With one, the parent's
    // permissions are loaded instead. A parent missing from permissionParentMap gives an empty
    // table.
    if (Optional.ofNullable(context.editValue.getPermissionparent()).orElse("").trim().isEmpty()) {
      permList = serviceProvider.getUserService().getAllPermissions(
          context.adminUser, context.editValue);
    } else {
      User permUser = context.permissionParentMap.get(context.editValue.getPermissionparent());
      if (permUser == null) {
        permList = new ArrayList<>();
      } else {
        permList = serviceProvider.getUserService().getAllPermissions(
            context.adminUser, permUser);
      }
    }

    context.model = new XmlTableModel(
        permList,
        PermissionComparator.getInstance());

    // Berechtigungsliste merken ...
    context.origPermList = context.model.rowValues();

  }

  /**
   * Verfügbare Mandanten initialisieren
   */
  public void initMandanten(ContextBenutzer context) {
    context.manMap = new TreeMap<>();

    // Global view: a mandant is offered only while at least one of its buchungskreise has no
    // permission yet. Pairs are matched as "mandant|buckr". Example: with buchungskreise 01 and 02
    // and a permission for 01, the mandant stays; with permissions for both it is dropped.
    // origBuckrMap must hold an entry for every mandant key.
    if (context.mandant.getMandant().isEmpty()) {
      // Ein Mandant, in dem noch ein Buchungskreis vorhanden ist, darf bearbeitet werden
      List<String> usedBuckr = context.model.rowValues()
          .stream()
          .map(p -> p.getMandant() + "|" + p.getBuckr())
          .collect(Collectors.toList());
      for (Map.Entry<String, Mandant> entry : context.origManMap.entrySet()) {
        Map<String, Buchungskreis> bkMap = new TreeMap<>(BuckrStringComparator.getInstance());
        bkMap.putAll(context.origBuckrMap.get(entry.getKey())
            .entrySet()
            .stream()
            .filter(e -> !usedBuckr.contains(e.getValue().getMandant() + "|" + e.getValue().getBuckr()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        if (!bkMap.isEmpty())
          context.manMap.put(entry.getKey(), entry.getValue());
      }
    } else {
      // Nur der ausgewählte Mandant steht zur Verfügung
      context.manMap.put(context.mandant.getMandant(), context.mandant);
    }

  }

  /**
   * Verfügbare Buchungskreise initialisieren
   */
  public void initBuchungskreise(ContextBenutzer context) {
    // For each offered mandant, keeps only the buchungskreise not yet used by a permission. Must
    // run after initMandanten because it iterates manMap.
    context.bucKrMap = new TreeMap<>(BuckrStringComparator.getInstance());
    List<String> usedBuckr = context.model.rowValues()
        .stream()
        .map(p -> p.getMandant() + "|" + p.getBuckr())
        .collect(Collectors.toList());
    for (String m : context.manMap.keySet()) {
      Map<String, Buchungskreis> bkMap = new TreeMap<>(BuckrStringComparator.getInstance());
      bkMap.putAll(context.origBuckrMap.get(m)
          .entrySet()
          .stream()
          .filter(e -> !usedBuckr.contains(e.getValue().getMandant() + "|" + e.getValue().getBuckr()))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
      context.bucKrMap.put(m, bkMap);
    }
  }

  /**
   * Buttons in Abhängigkeit vom Modus initialisieren
   *
   * @param context Benutzerkontext
   */
  private void initButtons(ContextBenutzer context) {


    // An assigned permission parent turns the permission table read-only: only the show button is
    // visible and insert, update and delete are hidden.
    boolean isInsOrUpd = context.isModeInsert() || context.isModeUpdate();
    boolean hasPermissionParent = !Optional.ofNullable(context.editValue
        .getPermissionparent()).orElse("").trim().isEmpty();

    context.isBtnShowPermVisible = context.isModeShow() || context.isModeDelete() || hasPermissionParent;
    context.isBtnShowPermEnabled = context.isBtnShowPermVisible
        && context.selectedValue != null;
    context.isBtnInsertPermVisible = isInsOrUpd && !hasPermissionParent;
    // Insert is enabled only while some buchungskreis is still free; for example, when every
    // buchungskreis already has a permission, the count is 0.
    context.isBtnInsertPermEnabled = context.isBtnInsertPermVisible
        && getAvailableBuckrCount(context) > 0;
    context.isBtnUpdatePermVisible = isInsOrUpd && !hasPermissionParent;
    context.isBtnUpdatePermEnabled = context.isBtnUpdatePermVisible
        && context.selectedValue != null;
    context.isBtnDeletePermVisible = isInsOrUpd && !hasPermissionParent;
    context.isBtnDeletePermEnabled = context.isBtnDeletePermVisible
        && context.selectedValue != null;
    // The document-path field depends on the global parameter "MeineDruckvorlagen" being "true",
    // ignoring case.
    context.isDocPathVisible = B2Parameter.getInstance().get("MeineDruckvorlagen",
        "false").equalsIgnoreCase("true");
    // && binds tighter than ||, so in show mode the password button appears only when the admin
    // views himself.
    context.isBtnChangePwdVisible = context.isModeInsert()
        || context.isModeUpdate()
        || context.isModeShow() && context.adminUser.equals(context.editValue);
    // The reset button needs update mode and at least one failed login.
    context.isBtnLoginResetVisible = context.isModeUpdate()
        && context.editValue.getFaultylogin() != null && context.editValue.getFaultylogin() > 0;
    context.isLastLoginVisible = context.editValue.getLastlogin() != null;

    context.isPermissionParentEnabled = context.isModeInsert() || context.isModeUpdate();
    // The parent selector is hidden when no candidate parent exists, and in show or delete mode it
    // appears only if a parent is already set.
    context.isPermissionParentVisible = !context.permissionParentMap.isEmpty()
        && (context.isPermissionParentEnabled || hasPermissionParent);
  }

  /**
   * Verfügbare Buchungskreise zählen
   *
   * @param context Benutzerkontext
   * @return Anzahl
   */
  private int getAvailableBuckrCount(ContextBenutzer context) {
    // Sums the free buchungskreise over all offered mandants; 0 disables inserting a permission.
    int result = 0;
    for (var m : context.bucKrMap.values()) {
      result += m.size();
    }
    return result;
  }

  /**
   * Prüfung der Permission-Hierarchie
   *
   * @param me      User
   * @param other   Prüfgegenstand
   * @param userMap Benutzermap
   * @return
   */
  private boolean isInPermissionHierarchy(String me, String other, Map<String, String> userMap) {
    // Walks other's parent chain upward through userMap until it meets me (true) or a user without
    // a parent (false).
    String pp = userMap.get(other);
    if (pp == null)
      return false;
    if (me.equals(pp))
      return true;
    return isInPermissionHierarchy(me, pp, userMap);
  }

  /**
   * Ermittelt alle Benutzer, die nicht Kinder von user sind.
   *
   * @param user     {@link User}
   * @param userList alle User
   * @return Zeichenkettenliste
   */
  private List<String> getPermissionChildren(User user, List<User> userList) {
    // Despite the name, collects the userids that are not below user in the hierarchy. With no
    // userid, the result is empty.
    List<String> result = new ArrayList<>();
    if (user.getUserid() != null) {
      // Only users with a non-empty parent enter the map. For duplicate userids the first parent
      // is kept.
      Map<String, String> userMap = userList.stream()
          .filter(v -> !Optional.ofNullable(v.getPermissionparent()).orElse("").isEmpty())
          .collect(Collectors.toMap(k -> k.getUserid(), v -> v.getPermissionparent(), (k1, k2) -> k1, TreeMap::new));
      userList.forEach(u -> {
        if (!isInPermissionHierarchy(user.getUserid(), u.getUserid(), userMap))
          result.add(u.getUserid());
      });
    }
    return result;
  }

  /**
   * User einfügen
   *
   * @throws ServiceException
   */
  private void doInsert(ContextBenutzer context) throws ServiceException {
    String msg = "";
    User newUser = PojoHelper.createPojoClone(context.editValue);

    // An empty or blank password is replaced by a generated one, flagged as initial and copied to
    // the system clipboard so it can be handed over.
    if (Optional.ofNullable(newUser.getPasswd()).orElse("").trim().isEmpty()) {
      String pwd = Methods2.generateInitPwd();
      newUser.setPasswd(pwd);

      newUser.setIsinitpwd(true);

      StringSelection stringSelection = new StringSelection(pwd);
      Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
      cb.setContents(stringSelection, null);
      msg += " Passwort initialisiert und in die Zwischenablage kopiert.";
    }
    // The password leaves the client only in AES-encrypted form.
    newUser.setPasswd(B2Utils.encryptAES(newUser.getPasswd()));

    // The service result replaces editValue, so later reads see what the service returned.
    context.editValue = serviceProvider.getUserService()
        .insertUser(context.adminUser, newUser, context.model.rowValues());
    context.getWindow().setStatusText("Benutzer hinzugefügt." + msg);
  }

  /**
   * User ändern
   *
   * @throws DatabaseException
   * @throws ServiceException
   */
  private void doUpdate(ContextBenutzer context) throws DatabaseException, ServiceException {
    List<Permission> permList = null;

    // A changed permission list is sent only for users other than the admin himself. An empty list
    // is sent when a parent is newly assigned where none existed before. In all other cases null
    // is passed.
    if (!context.adminUser.equals(context.editValue) && hasPermissionChanges(context)) {
      permList = context.model.rowValues();
    } else if (!Optional.ofNullable(context.editValue.getPermissionparent()).orElse("")
        .trim().isEmpty()
        && Optional.ofNullable(context.origValue.getPermissionparent()).orElse("").trim()
        .isEmpty()) {
      // Es müssen alle Berechtigungen gelöscht werden
      permList = new ArrayList<Permission>();
    }

    context.editValue = serviceProvider
        .getUserService()
        .updateUser(context.adminUser, context.editValue, permList);
    context.getWindow().setStatusText("Benutzer geändert.");
  }

  /**
   * User löschen
   *
   * @throws DatabaseException
   * @throws ServiceException
   */
  private void doDelete(ContextBenutzer context) throws DatabaseException, ServiceException {
    serviceProvider.getUserService().deleteUser(context.adminUser, context.editValue);
    context.getWindow().setStatusText("Benutzer gelöscht.");
  }

  /**
   * Wert des Doppelklicks in der Tabelle ermitteln
   *
   * @return {@link B2Action#getActionCode()}
   */
  public String getDbClickAction(ContextBenutzer context) {
    // Double-click prefers editing the selected permission, then showing it, otherwise falls back
    // to "REFR".
    if (context.selectedValue != null && context.isBtnUpdatePermEnabled)
      return "!updatePerm";
    if (context.selectedValue != null && context.isBtnShowPermEnabled)
      return "!showPerm";
    return "REFR";
  }

  /**
   * Letzter Anmeldeversuch
   *
   * @return Formatierte Anzeige
   */
  public String getLastLogin(User user) {
    if (user.getLastlogin() == null)
      return "";
    return Const.SDF_ddMMyyyyHHmmss.format(user.getLastlogin());
  }

  /**
   * OK oder fehlerhaft?
   *
   * @return "FEHLER" oder "OK"
   */
  public String getLastLoginStatus(User user) {
    if (user.getLastlogin() == null)
      return "";
    // A missing lastloginok counts as "OK"; only an explicit false gives "FEHLER".
    return (user.getLastloginok() != null && !user.getLastloginok()) ? "FEHLER" : "OK";
  }

  /**
   * Beschriftung des Rücksetzbuttons
   *
   * @return String
   */
  public String getResetButtonCaption(User user) {
    return "Fehler (" + user.getFaultylogin() + ") zurücksetzen";
  }

  /**
   * Name des Mandanten/Buchungskreises einer Berechtigung anzeigen.
   *
   * @param perm {@link Permission}
   * @return Darstellung
   */
  public String getName(ContextBenutzer context, Permission perm) {
    // In the global view the mandant name comes first, as "Mandant / Buchungskreis". Unknown
    // entries show as "?".
    StringBuilder sb = new StringBuilder();
    if (context.mandant.getMandant().isEmpty()) {
      Mandant mandant = context.origManMap.get(perm.getMandant());
      sb.append(mandant == null ? "?" : mandant.getBezeichnung()).append(" / ");
    }
    Map<String, Buchungskreis> bkMap = context.origBuckrMap.get(perm.getMandant());
    Buchungskreis buckr = bkMap == null ? null : bkMap.get(perm.getBuckr());
    sb.append(buckr == null ? "?" : buckr.getBezeichnung());
    return sb.toString();
  }

  /**
   * Rechte-Admin nur für Berechtigungen ohne Buchungskreis
   *
   * @param perm {@link Permission}
   * @return Darstellung
   */
  public String getAdminPermission(Permission perm) {
    // The admin flag is shown only for permissions without a buchungskreis; others get "-".
    if (perm.getBuckr().isEmpty())
      return perm.getP_admin() + "";
    return "-";
  }

  /**
   * oeList and beList are paired by index, so beList must be at least as long as oeList. Example:
   * oe ["10","20"] with be ["A",""] builds "10-A | 20 | ", and cutting two characters returns
   * "10-A | 20 ".
   */
  public String getOrgeinheiten(Permission perm) {
    StringBuilder sb = new StringBuilder();
    String[] oeList = perm.getOeList();
    String[] beList = perm.getBeList();
    for (int i = 0; i < oeList.length; i++) {
      if (oeList[i] != null && !oeList[i].isEmpty()) {
        sb.append(oeList[i]);
        if (beList[i] != null && !beList[i].isEmpty())
          sb.append("-").append(beList[i]);
        sb.append(" | ");
      }
    }
    if (sb.length() > 0)
      return sb.toString().substring(0, sb.length() - 2);
    else
      return "";
  }


  /**
   * Zugeordneter Parent
   *
   * @param context Kontext
   * @return Parent
   */
  public User getPermissionParent(ContextBenutzer context) {
    // A parent id with no entry in permissionParentMap also gives null.
    if (context.editValue.getPermissionparent() == null)
      return null;
    else
      return context.permissionParentMap.get(context.editValue.getPermissionparent());
  }

  public void setPermissionParent(ContextBenutzer context, User value) {
    // Stores only the userid; permissionParentChanged must follow to reload the table.
    context.editValue.setPermissionparent(value == null ? null : value.getUserid());
  }

  /**
   * Namedarstellung des Permission-Parent
   *
   * @param context Kontext
   * @return Name
   */
  public String getPermissionParentName(ContextBenutzer context) {
    if (context.editValue.getPermissionparent() == null)
      return null;
    else {
      User permissionParent = context.permissionParentMap.get(context.editValue.getPermissionparent());
      return permissionParent == null ? null : permissionParent.getName();
    }
  }

  public void changePassword(ContextBenutzer context) {
    context.getWindow().pushContext(new ContextPassword());
  }

  /**
   * After the reset, initButtons runs again so the reset button disappears when the counter drops
   * to zero.
   */
  public void resetFaulyLogin(ContextBenutzer context) throws ServiceException {
    context.editValue = serviceProvider.getUserService().resetFaultyLogin(context.adminUser,
        context.editValue);
    initButtons(context);
    context.getWindow().setStatusText("Fehlerhafte Anmeldeversuche zurückgesetzt.");
  }

  public void permissionParentChanged(ContextBenutzer context) throws ServiceException {
    // A new parent changes which permissions are shown. The mandants, the free buckrs and the
    // buttons depend on that, so they are rebuilt in this order.
    initModel(context);
    initMandanten(context);
    initBuchungskreise(context);
    initButtons(context);
  }

  /**
   * Only the enabled flags depend on the selection, so the maps are left alone.
   */
  public void permissionSelectionChanged(ContextBenutzer context) {
    initButtons(context);
  }

  public void insert(ContextBenutzer context) throws ServiceException {
    doInsert(context);
    // Closing after the save; this pop does not go through the save prompt of confirmChanges
    // unless the context's action is "UP".
    context.getWindow().popContext();
  }

  public void update(ContextBenutzer context) throws DatabaseException, ServiceException {
    doUpdate(context);
    context.getWindow().popContext();
  }

  public void delete(ContextBenutzer context) throws DatabaseException, ServiceException {
    doDelete(context);
    context.getWindow().popContext();
  }

  /**
   * The four permission actions each push a new ContextBerechtigung; its result comes back through
   * onUpdateContext as "!insert", "!update" or "!delete".
   */
  public void showPerm(ContextBenutzer context) {
    context.getWindow().pushContext(new ContextBerechtigung());
  }

  public void insertPerm(ContextBenutzer context) {
    context.getWindow().pushContext(new ContextBerechtigung());
  }

  public void updatePerm(ContextBenutzer context) throws DatabaseException, ServiceException {
    context.getWindow().pushContext(new ContextBerechtigung());
  }

  public void deletePerm(ContextBenutzer context) throws DatabaseException, ServiceException {
    context.getWindow().pushContext(new ContextBerechtigung());
  }

  public void chooseFolder(ContextBenutzer context) {
    String docPath = Methods2.showExportDirectoryOpenDialog(context, context.editValue,
        "Verzeichnis für Druckvorlagen", null, "Auswählen", false, false);
    // A null result leaves the stored document path unchanged.
    if (docPath != null)
      context.editValue.setDocpath(docPath);
  }



}
