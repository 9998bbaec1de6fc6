/*
 * Holds the state of the user edit dialog in public fields and passes the shared DialogController
 * and benutzer.xml to its base class. Each field whose name starts with orig has a working field
 * of the same type, and the boolean is...Visible and is...Enabled fields are separate flags for
 * the dialog's buttons and fields.
 */
package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlContext;
import de.ixnovo.jGoodies.table.model.XmlTableModel;

import java.util.List;
import java.util.Map;

public class ContextBenutzer extends B2XmlContext {
    public Mandant mandant;
    public User adminUser;
    public User editValue;
    public User origValue;
    public List<Permission> origPermList;
    public String cryptedPassword;
    public Map<String, User> permissionParentMap;
    public XmlTableModel<Permission> model;
    public Permission selectedValue;
    public Map<String, Mandant> origManMap;
    /**
     * Two-level map: the outer String key selects an inner map, which maps String keys to
     * Buchungskreis values.
     */
    public Map<String, Map<String,Buchungskreis>> origBuckrMap;
    public Map<String, Mandant> manMap;
    public Map<String, Map<String,Buchungskreis>> bucKrMap;

    public boolean isGlobal;

    public boolean isBtnChangePwdVisible;
    public boolean isLastLoginVisible;
    public boolean isLoginResetVisible;
    public boolean isBtnLoginResetVisible;
    public boolean isPermissionParentVisible;
    public boolean isPermissionParentEnabled;
    public boolean isDocPathVisible;

    /**
     * Each of the four permission buttons has its own visible flag and its own enabled flag.
     */
    public boolean isBtnShowPermVisible;
    public boolean isBtnShowPermEnabled;
    public boolean isBtnInsertPermVisible;
    public boolean isBtnInsertPermEnabled;
    public boolean isBtnUpdatePermVisible;
    public boolean isBtnUpdatePermEnabled;
    public boolean isBtnDeletePermVisible;
    public boolean isBtnDeletePermEnabled;

    public  ContextBenutzer() {
        super(DialogController.getInstance(), "benutzer.xml");
    }
}
