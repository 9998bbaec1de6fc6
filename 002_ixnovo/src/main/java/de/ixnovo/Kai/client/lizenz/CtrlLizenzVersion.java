/*
 * Prepares and applies the dialog that changes the Lizenzart of a whole licence, a single
 * LizenzMandant or a LizenzVersion, working on a copy made by PojoHelper. onInitContext fills a
 * ContextLizenzVersion from the calling ContextLizenz: the mode from the action code, the version
 * to show, the list of selectable versions and two maps keyed by feature name that hold a licensed
 * flag and an expiry date per feature. The indexed getters and setters let the screen read and
 * edit those maps row by row through the version's feature list. uebernehmen writes the maps back
 * into the version's features before closing the dialog, while zurueck closes it without writing.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Exceptions.DatabaseException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.LizenzFeatureMain;
import de.ixnovo.Kai.pojo.LizenzMandant;
import de.ixnovo.Kai.pojo.LizenzVersion;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.spring.PojoHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CtrlLizenzVersion extends B2SubCtrl {

    public CtrlLizenzVersion() {
        // Passes the one context class this controller serves to the superclass.
        super(new Class[]{ContextLizenzVersion.class});
    }

    @Override
    public void onInitContext(B2Action action, B2DialogContext newContext) throws DatabaseException {
        // Only acts when the new context is a ContextLizenzVersion opened from a ContextLizenz;
        // any other combination leaves the new context unchanged.
        if (newContext instanceof ContextLizenzVersion) {
            ContextLizenzVersion context = (ContextLizenzVersion) newContext;

            if (action.getContext() instanceof ContextLizenz) {
                ContextLizenz contextLizenz = (ContextLizenz) action.getContext();

                // An action code other than these three leaves caption and mode as they are, and
                // in delete mode alleVersionenAendern is not set here.
                if(action.getActionCode().equals("!updateVersion")) {
                    context.setCaption("Lizenzart ändern");
                    context.setModeUpdate();
                    context.alleVersionenAendern = false;
                } else if(action.getActionCode().equals("!updateAlleVersionen")) {
                    context.setCaption("Alle Lizenzarten ändern");
                    context.setModeUpdate();
                    context.alleVersionenAendern = true;
                } else if(action.getActionCode().equals("!deleteVersion")) {
                    context.setCaption("Lizenzart löschen");
                    context.setModeDelete();
                }

                context.darfLizenzErstellen = contextLizenz.darfLizenzErstellen;
                // Delete mode disables the licensed flags, and uebernehmen then skips writing the
                // features back.
                context.isLicensedEnabled =!context.isModeDelete();

                // Both maps are rebuilt on every init and keyed by feature name, not by row index.
                context.gueltigBis = new HashMap<>();
                context.isLicensed = new HashMap<>();

                // Three cases pick the version: a LizenzMandant row uses its main feature's parent
                // version, a LizenzVersion row uses that version, and anything else is treated as
                // the whole licence.
                if(contextLizenz.selectedValue instanceof LizenzMandant) {
                    LizenzMandant lm = (LizenzMandant) contextLizenz.selectedValue;
                    LizenzFeatureMain lfMain = (LizenzFeatureMain) lm.getFeature(LizenzFeature.MAIN);
                    context.maxAnzahlInventare = lfMain.getMaxInventarAnzahl();
                    context.version = (LizenzVersion)PojoHelper.createPojoCloneBySerialization(lfMain.getParent());

                } else if(!(contextLizenz.selectedValue instanceof LizenzVersion)) {
                    // Lizenz komplett
                    context.version = null;

                    // A common version survives only if every Mandant's main feature has the same
                    // version name and matching feature expiries; a second name or one differing
                    // date sets it to null and ends the loop, while a null date on the first
                    // Mandant's feature counts as matching.
                    for (LizenzMandant lm : contextLizenz.lizenz.getMandantList()) {
                        LizenzVersion lv = ((LizenzFeatureMain) lm.getFeature(LizenzFeature.MAIN)).getParent();

                        if(context.version == null)
                            context.version = lv;
                        else if(!context.version.getName().equals(lv.getName())) {
                            context.version = null;
                            break;
                        }

                        if(context.version != null) {
                            for (LizenzFeature lf : context.version.getFeatureList()) {
                                LizenzFeature lf2 = lv.getFeature(lf);

                                if (lf.getGueltigBis() != lf2.getGueltigBis() && lf.getGueltigBis() != null
                                        && !lf.getGueltigBis().equals(lf2.getGueltigBis())) {
                                    context.version= null;
                                    break;
                                }
                            }
                            if(context.version == null)
                                break;
                        }
                    }

                    // The whole licence has no single inventory limit, so uebernehmen later writes
                    // null into the main feature's maximum.
                    context.maxAnzahlInventare = null;
                } else {
                    context.version = (LizenzVersion)PojoHelper.createPojoCloneBySerialization((LizenzVersion)contextLizenz.selectedValue);
                    LizenzFeatureMain lfMain = (LizenzFeatureMain)context.version.getFeature(LizenzFeature.MAIN);
                    context.maxAnzahlInventare = lfMain.getMaxInventarAnzahl();
                }

                // Falls back to LizenzVersion.STANDARD when no common version was found and copies
                // the result, so the fallback is a copy rather than STANDARD itself.
                context.version = (LizenzVersion) PojoHelper.createPojoClone(context.version == null ? LizenzVersion.STANDARD : context.version);

                context.versionList = new ArrayList<>();

                // The entry with the current id is context.version itself, so list and context
                // share one instance; other versions are listed only if neither extension nor
                // deprecated, so a deprecated current version still appears.
                for (LizenzVersion lv : LizenzVersion.VERSIONEN) {
                    if(context.version.getId().equals(lv.getId()))
                        context.versionList.add(context.version);
                    else if(!lv.isExtension() && !lv.isDeprecated())
                        context.versionList.add((LizenzVersion)PojoHelper.createPojoCloneBySerialization(lv));
                }

                List<LizenzFeature> featureList = context.version.getFeatureList();
                // A null expiry means unlicensed: such a feature maps to false and a null date,
                // while one with a timestamp maps to true and that date.
                for (LizenzFeature lf : featureList) {
                    context.gueltigBis.put(lf.getName(), lf.getGueltigBis() == null ? null : new Date(lf.getGueltigBis()));
                    context.isLicensed.put(lf.getName(), lf.getGueltigBis() != null);
                }

            }
        }
    }

    public Integer getFeatureCount(ContextLizenzVersion context) {
        return context.version.getFeatureList().size();
    }

    public String getFeatureCaption(ContextLizenzVersion context, Integer i) {
        return context.version.getFeatureList().get(i).getName();
    }

    /**
     * Returns false for an index past the feature list or a name missing from the map.
     */
    public boolean getFeatureLicensed(ContextLizenzVersion context, Integer i) {
        Boolean result = null;
        List<LizenzFeature> lfList = context.version.getFeatureList();

        if(lfList.size() > i) {
            result = context.isLicensed.get(lfList.get(i).getName());
        }
        return result == null ? false : (boolean)result;
    }

    public void setFeatureLicensed(ContextLizenzVersion context, Integer i, boolean value) {
        List<LizenzFeature> lfList = context.version.getFeatureList();

        // An index past the list is ignored.
        if(lfList.size() > i) {
            context.isLicensed.put(lfList.get(i).getName(), value);
        }
    }

    public void setGueltigBis(ContextLizenzVersion context, Integer i, String value) {
        List<LizenzFeature> lfList = context.version.getFeatureList();

        if(lfList.size() > i) {
            String name = lfList.get(i).getName();
            // A null or empty input clears the date, which uebernehmen turns into Const.DATE_MAX
            // for a licensed feature.
            if(value == null || value.isEmpty()) {
                context.gueltigBis.put(name, null);
                return;
            }

            try {
                // Parses with the shared day-month-year format; an unparsable input becomes a
                // RuntimeException with a German message instead of a ParseException.
                context.gueltigBis.put(name, Const.SDF_ddMMyyyy.parse(value));
            } catch (ParseException e) {
                throw new RuntimeException("Datum ungültig.");
            }
        }
    }

    public String getGueltigBis(ContextLizenzVersion context, Integer i) {
        String result = null;
        List<LizenzFeature> lfList = context.version.getFeatureList();

        if(lfList.size() > i) {
            Date gueltigBis = context.gueltigBis.get(lfList.get(i).getName());
            // Const.DATE_MAX shows as an empty field, the counterpart of uebernehmen storing
            // DATE_MAX when a licensed feature has no date.
            if(gueltigBis == null || gueltigBis.equals(Const.DATE_MAX))
                result = null;
            else
                result = Const.SDF_ddMMyyyy.format(gueltigBis);
        }

        return result;
    }

    public void zurueck(ContextLizenzVersion context) {
        // Closes the dialog without touching the version's features.
        context.getWindow().popContext();
    }

    public void uebernehmen(ContextLizenzVersion context) {
        // In delete mode the features stay unchanged and the dialog only closes.
        if(context.isLicensedEnabled) {

            for (LizenzFeature lf : context.version.getFeatureList()) {
                if (context.isLicensed.get(lf.getName())) {
                    // A licensed feature with a parsed date d stores d.getTime(), one without a
                    // date stores DATE_MAX in milliseconds, and an unlicensed feature stores null.
                    lf.setGueltigBis((context.gueltigBis.get(lf.getName()) == null ? Const.DATE_MAX : context.gueltigBis.get(lf.getName())).getTime());
                } else {
                    lf.setGueltigBis(null);
                }

                // Only the main feature carries the inventory limit, which is null when the whole
                // licence was edited.
                if (lf instanceof LizenzFeatureMain) {
                    ((LizenzFeatureMain) lf).setMaxInventarAnzahl(context.maxAnzahlInventare);
                }
            }
        }

        context.getWindow().popContext();
    }
}
