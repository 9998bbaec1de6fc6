/*
 * Drives the dialog for showing, adding, changing or deleting one user permission (Permission)
 * within a user dialog. onInitContext copies the parent ContextBenutzer's row, maps and table rows
 * into a ContextBerechtigung, preselects a Mandant and Buchungskreis, and sets mode and caption
 * from the action code. When a selection changes, selectedMandantChanged calls
 * selectedBuckrChanged, which calls initButtons, so editValue's mandant and buckr follow the combo
 * boxes. The five permission levels are read and written by index 0 to 4. insert and update
 * validate before popping the context; delete pops it without checks.
 */
package de.ixnovo.Kai.client.benutzer;

import de.ixnovo.Exceptions.ServiceValidationException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.Permission;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.spring.PojoHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

@Component
public class CtrlBerechtigung extends SubCtrl {

    /**
     * Passes the context type this controller works with up to SubCtrl.
     */
    public CtrlBerechtigung() {
        super(ContextBerechtigung.class);
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
        // Contexts of any other type are left untouched.
        if(newContext instanceof ContextBerechtigung) {
            ContextBerechtigung context = (ContextBerechtigung) newContext;
            // The parent's data is taken over only when the action comes from a ContextBenutzer;
            // otherwise editValue and the selections stay unset and only initDialog and the button
            // logic below run.
            if(action.getContext() instanceof ContextBenutzer) {
                ContextBenutzer contextBenutzer = (ContextBenutzer) action.getContext();
                context.isGlobal = contextBenutzer.isGlobal;
                if(contextBenutzer.selectedValue instanceof Permission) {
                    context.editValue = PojoHelper.createPojoClone(contextBenutzer.selectedValue);
                    // die Insert-Aktion ist auf dem Mandant des übergeordneten Dialoges
                    if(action.getActionCode().equals("!insertPerm"))
                        context.editValue.setBuckr(null);
                }
                else {
                    // A new permission starts on the parent user's Mandant.
                    context.editValue = new Permission();
                    // die Stufen zeigen "keine Berechtigung" (0), so werden sie auch gespeichert
                    for (int i = 0; i < 5; i++)
                        setBerechtigungsAttribut(context, i, "0");
                    context.editValue.setMandant(contextBenutzer.editValue.getMandant());
                }
                // These are assignments of references, so the dialog reads the same map objects as
                // the parent dialog.
                context.mandant = contextBenutzer.mandant;
                context.manMap = contextBenutzer.manMap;
                context.bucKrMap = contextBenutzer.bucKrMap;
                // A new list holding the parent table's rows; checkAdmin compares the edited
                // permission against it.
                context.permList = new ArrayList<>();
                context.permList.addAll(contextBenutzer.model.rowValues());
                // If editValue's Mandant key is not in manMap, the first Mandant in manMap's
                // iteration order is used instead.
                context.selectedMandant = contextBenutzer.manMap.get(context.editValue.getMandant());
                if(context.selectedMandant == null && !contextBenutzer.manMap.isEmpty()) {
                    context.selectedMandant = contextBenutzer.manMap.values().iterator().next();
                }
                // Without a Buchungskreis, the first one of the selected Mandant is preselected.
                // If that Mandant has none, the first Mandant in manMap order that has one
                // replaces selectedMandant. If no Mandant has any, selectedBuckr stays null.
                if(context.editValue.getBuckr() == null) {
                    Map<String, Buchungskreis> bucKrMap = contextBenutzer.bucKrMap.get(context.selectedMandant.getMandant());
                    if(bucKrMap == null || bucKrMap.isEmpty()) {
                        for (Mandant mandant2 : contextBenutzer.manMap.values()) {
                            bucKrMap = contextBenutzer.bucKrMap.get(mandant2.getMandant());
                            if (bucKrMap != null && !bucKrMap.isEmpty()) {
                                context.selectedMandant = mandant2;
                                context.selectedBuckr = bucKrMap.values().iterator().next();
                                break;
                            }
                        }
                    }
                    else {
                        context.selectedBuckr = bucKrMap.values().iterator().next();
                    }
                }
                else {
                    // An existing Buchungskreis is resolved through origBuckrMap, not bucKrMap,
                    // keyed first by Mandant and then by Buchungskreis.
                    context.selectedBuckr = contextBenutzer.origBuckrMap.get(context.selectedMandant.getMandant()).get(context.editValue.getBuckr());
                }
            }

            // The mode and the level texts must exist before the selection logic runs. For an
            // insert, selectedMandantChanged writes the preselected Mandant and its first
            // Buchungskreis into editValue. Other modes keep editValue's values and only set the
            // combo state.
            initDialog(action, context);
            if(action.getActionCode().equals("!insertPerm"))
                selectedMandantChanged(context);
            else
                initButtons(context);
        }
    }

    /**
     * Unknown action codes fall through to show mode.
     */
    private void initDialog(B2Action action, ContextBerechtigung context) {
        if(action.getActionCode().equals("!insertPerm")) {
            context.setModeInsert();
            context.setCaption("Berechtigung hinzufügen");
        }
        else if(action.getActionCode().equals("!updatePerm")) {
            context.setModeUpdate();
            context.setCaption("Berechtigung ändern");
        }
        else if(action.getActionCode().equals("!deletePerm")) {
            context.setModeDelete();
            context.setCaption("Berechtigung löschen");
        }
        else {
            context.setModeShow();
            context.setCaption("Berechtigung anzeigen");
        }

        // For each row i of Const.PERMTEXT, this builds a map from the level as a string ("0",
        // "1", …) to its text. The string keys match what getBerechtigungsAttribut returns, so
        // getBerechtigungsText can look a level up directly.
        context.berechtigungsAttribute = new TreeMap<>();
        for (int i=0; i < Const.PERMTEXT.length; i++) {
            Map<String, String> bs = new TreeMap<>();
            context.berechtigungsAttribute.put(i, bs);
            for (int j=0; j < Const.PERMTEXT[i].length; j++)
                bs.put(""+j, Const.PERMTEXT[i][j]);
        }
    }

    private void initButtons(ContextBerechtigung context) {
        // An empty Mandant key, which checkAdmin treats as a global permission, disables the
        // Buchungskreis combo.
        context.isCbxBuckrEnabled = !context.selectedMandant.getMandant().isEmpty();
    }

    /**
     * Each position whose org unit is blank while the same position in the be list is filled is an
     * error. Both field names are reported, built from the 1-based position formatted with
     * Const.DF_00. All offending pairs are collected before a single exception is thrown.
     */
    private void checkOrgEinheiten(ContextBerechtigung context) throws ServiceValidationException {
        List<String> errorFields = new ArrayList<>();
        int idx = 0;
        String[] be = context.editValue.getBeList();
        for(String oe : context.editValue.getOeList()) {
            if((oe == null || oe.trim().isEmpty()) && (be[idx] != null && !be[idx].trim().isEmpty())) {
                errorFields.add("oe" + Const.DF_00.format(idx+1));
                errorFields.add("be" + Const.DF_00.format(idx+1));
            }
            idx++;
        }
        if(!errorFields.isEmpty())
            throw new ServiceValidationException(getLabelOrgeinheit(context) + " erforderlich.", errorFields.toArray(new String[0]));
    }

    /**
     * The check rejects a global p_admin that is higher than a Mandant's p_admin. Example: the
     * edited permission is global with p_admin 3, and Mandant rows without a Buchungskreis have 1
     * and 2. mandantAdmin becomes 2, 3 > 2, so the exception is thrown. If either side is null,
     * nothing is checked.
     */
    private void checkAdmin(ContextBerechtigung context) throws ServiceValidationException {
        // prüfen, ob p_admin auf Mandant und Einheit in Ordnung
        // Berechtigungen mit Buchungskreis brauchen nicht geprüft werden.
        if(context.editValue.getBuckr() != null && !context.editValue.getBuckr().isEmpty())
            return;

        Integer globalAdmin = null;
        Integer mandantAdmin = null;

        // For a Mandant permission, only the first global row in permList is compared.
        if(!context.editValue.getMandant().isEmpty()) {
            mandantAdmin = context.editValue.getP_admin();
            for(Permission perm : context.permList) {
                if(perm.getMandant().isEmpty()) {
                    globalAdmin = perm.getP_admin();
                    break;
                }
            }
        }
        else {
            globalAdmin = context.editValue.getP_admin();
            for(Permission perm : context.permList) {
                // globale Berechtigungen brauchen nicht geprüft werden.
                if(perm.getMandant().isEmpty())
                    continue;
                // bei Mandanten-Berechtigungen ohne Buchungskreis den größten Wert übernehmen
                if(!perm.getMandant().isEmpty() && perm.getBuckr().isEmpty()) {
                    if(perm.getP_admin() != null && (mandantAdmin == null || perm.getP_admin() > mandantAdmin))
                        mandantAdmin = perm.getP_admin();
                }
            }
        }

        if(globalAdmin != null && mandantAdmin != null && globalAdmin > mandantAdmin) {
            throw new ServiceValidationException("Einschränkung der Admin-Berechtigung bei einem Mandanten ist nicht zulässig.", new String[]{getBerechtigungsName(0)});
        }
    }

    /**
     * Returns a fresh list in the order of the selected Mandant's Buchungskreis map, or an empty
     * list when no Mandant is selected.
     */
    public List<Buchungskreis> getBuckrList(ContextBerechtigung context) {
        if(context.selectedMandant == null)
            return new ArrayList<>();
        return new ArrayList<>(context.bucKrMap.get(context.selectedMandant.getMandant()).values());
    }

    /**
     * Indexes outside 0 to 4 yield "?"; getBerechtigungsLabel below follows the same index order.
     */
    public String getBerechtigungsName(Integer idx) {
        if(idx == 0)
            return "p_online";
        else if(idx == 1)
            return "p_offline";
        else if(idx == 2)
            return "p_anl";
        else if(idx == 3)
            return "p_config";
        else if(idx == 4)
            return "p_admin";
        return "?";
    }

    /**
     * A selected Buchungskreis with a non-empty key reduces the count from 5 to 4, so an iteration
     * from 0 leaves out index 4, the admin level. checkAdmin likewise skips such permissions.
     */
    public Integer getBerechtigungsCount(ContextBerechtigung context) {
        return context.selectedBuckr == null || context.selectedBuckr.getBuckr().isEmpty() ? 5 : 4;
    }

    public String getBerechtigungsLabel(Integer idx) {
        if(idx == 0)
            return "Online";
        else if(idx == 1)
            return "Offline";
        else if(idx == 2)
            return "Anlagenbuch";
        else if(idx == 3)
            return "Konfiguration";
        else if(idx == 4)
            return "Administration";
        return "?";
    }

    public Map<String, String> getBerechtigungsAttribute(ContextBerechtigung context, Integer idx) {
        return context.berechtigungsAttribute.get(idx);
    }

    /**
     * Integer.valueOf requires a decimal string such as the keys of berechtigungsAttribute.
     * Indexes outside 0 to 4 are ignored.
     */
    public void setBerechtigungsAttribut(ContextBerechtigung context, Integer idx, String value) {
        if(idx == 0)
            context.editValue.setP_online(Integer.valueOf(value));
        else if(idx == 1)
            context.editValue.setP_offline(Integer.valueOf(value));
        else if(idx == 2)
            context.editValue.setP_anl(Integer.valueOf(value));
        else if(idx == 3)
            context.editValue.setP_config(Integer.valueOf(value));
        else if(idx == 4)
            context.editValue.setP_admin(Integer.valueOf(value));
    }

    /**
     * A null level is reported as "0", so the result is always a usable key for
     * berechtigungsAttribute when idx is 0 to 4.
     */
    public String getBerechtigungsAttribut(ContextBerechtigung context, Integer idx) {
        if(idx == 0)
            return "" + (context.editValue.getP_online() == null ? 0 : context.editValue.getP_online());
        else if(idx == 1)
            return "" + (context.editValue.getP_offline() == null ? 0 : context.editValue.getP_offline());
        else if(idx == 2)
            return "" + (context.editValue.getP_anl() == null ? 0 : context.editValue.getP_anl());
        else if(idx == 3)
            return "" + (context.editValue.getP_config() == null ? 0 : context.editValue.getP_config());
        else if(idx == 4)
            return "" + (context.editValue.getP_admin() == null ? 0 : context.editValue.getP_admin());
        else
            return null;
    }

    /**
     * Example: if p_anl is null, index 2 gives "0", and the result is
     * berechtigungsAttribute.get(2).get("0"). The result is null for an unknown index or a missing
     * text table.
     */
    public String getBerechtigungsText(ContextBerechtigung context, Integer idx) {
        String bsidx = getBerechtigungsAttribut(context, idx);
        if(bsidx != null) {
            Map<String, String> bs = context.berechtigungsAttribute.get(idx);
            if(bs != null)
                return bs.get(bsidx);
        }
        return null;
    }

    /**
     * Falls back to the generic label when no Buchungskreis is selected or its label is empty;
     * getLabelBereich follows the same rule.
     */
    public String getLabelOrgeinheit(ContextBerechtigung context) {
        String result = context.selectedBuckr == null ? null : context.selectedBuckr.getBezeichnungorgeinheit();
        if(result != null && !result.isEmpty())
            return result;
        return "Org.-Einheit";
    }

    public String getLabelBereich(ContextBerechtigung context) {
        String result = context.selectedBuckr == null ? null : context.selectedBuckr.getBezeichnungbereich();
        if(result != null && !result.isEmpty())
            return result;
        return "U.-Einheit";
    }

    /**
     * Call this after selectedMandant changes. It writes the Mandant key into editValue,
     * preselects the first Buchungskreis or null, and passes on to selectedBuckrChanged.
     */
    public void selectedMandantChanged(ContextBerechtigung context) {
        context.editValue.setMandant(context.selectedMandant.getMandant());
        List<Buchungskreis> buckrList = getBuckrList(context);

        context.selectedBuckr = buckrList.isEmpty() ? null : buckrList.get(0);
        selectedBuckrChanged(context);
    }

    /**
     * A null selection clears editValue's Buchungskreis, which makes checkAdmin treat the
     * permission as Mandant-wide or global.
     */
    public void selectedBuckrChanged(ContextBerechtigung context) {
        if(context.selectedBuckr != null)
            context.editValue.setBuckr(context.selectedBuckr.getBuckr());
        else
            context.editValue.setBuckr(null);

        initButtons(context);
    }

    /**
     * Org units are checked before the admin rule. Either check throwing skips popContext, so the
     * dialog stays open.
     */
    public void insert(ContextBerechtigung context) throws ServiceValidationException {
        checkOrgEinheiten(context);
        checkAdmin(context);
        context.getWindow().popContext();
    }

    public void update(ContextBerechtigung context) throws ServiceValidationException {
        checkOrgEinheiten(context);
        checkAdmin(context);
        context.getWindow().popContext();
    }

    /**
     * Deleting closes the dialog without any validation.
     */
    public void delete(ContextBerechtigung context) {
        context.getWindow().popContext();
    }
}
