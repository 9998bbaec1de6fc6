/*
 * Sets up and runs a dialog that copies one Mandant into a new one. When it is opened from the
 * Mandanten query dialog, the selected Mandant becomes the source, the target gets its
 * Bezeichnung, and every copy flag is preselected except JOURNAL, and except FOTOS when photos are
 * switched off. initControls derives checkbox states from the current flags and the journal
 * permission, and flagChanged reruns it after each setFlag. copy hands the flags to the Mandanten
 * service and pops the context back to the query dialog.
 */
package de.ixnovo.Kai.client.mandanten;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.enumeration.ManCopyFlags;
import de.ixnovo.ScreenItems2.B2Action;
import de.ixnovo.ScreenItems2.B2DialogContext;
import de.ixnovo.ScreenItems2.B2SubCtrl;
import de.ixnovo.spring.PojoHelper;

import java.util.EnumSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CtrlMandantCopy extends B2SubCtrl {
  @Autowired
  private ServiceProvider serviceProvider;

  public CtrlMandantCopy(){
    super(new Class[] {ContextMandantCopy.class});
  }

  @Override
  public void onInitContext(B2Action action, B2DialogContext newContext) throws Throwable {
    if (newContext instanceof ContextMandantCopy) {
      ContextMandantCopy context = (ContextMandantCopy)newContext;

      // Only a caller of type ContextMandantenQry fills user, source, target and flags. The
      // permission check and initControls below read them either way.
      if(action.getContext() instanceof ContextMandantenQry){
        ContextMandantenQry contextMandantenQry = (ContextMandantenQry)action.getContext();
        context.user = contextMandantenQry.user;
        // Any selection that is not a Mandant, including null, falls back to an empty Mandant as
        // source.
        if(contextMandantenQry.selectedValue instanceof Mandant)
          context.sourceMandant = (Mandant)PojoHelper.createPojoClone(contextMandantenQry.selectedValue);
        else
          context.sourceMandant = new Mandant();
        context.targetMandant = new Mandant();
        context.targetMandant.setBezeichnung(context.sourceMandant.getBezeichnung());
        context.copyFlags =
            EnumSet.allOf(ManCopyFlags.class);
        context.copyFlags.remove(ManCopyFlags.JOURNAL);
        // The parameter defaults to "true" and is compared ignoring case, so FOTOS is dropped only
        // when it is set to some other value, such as "false".
        if(!B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"))
          context.copyFlags.remove(ManCopyFlags.FOTOS);
      }

      // The permission is checked against the source Mandant. It affects only whether the JOURNAL
      // checkbox is enabled.
      context.darfJournalAnzeigen = serviceProvider.getBerechtigungsService().darfJournalAnzeigen(context.user, context.sourceMandant);
      initControls(context);
    }
  }

  /**
   * Resets every checkbox to enabled and visible, then applies the dependencies: INVENTARE and
   * INVENTUREN need STAMMDATEN, while INVENTUREN, HISTORIE and FOTOS need INVENTARE. Dependent
   * flags are removed, not just disabled, so ticking STAMMDATEN again does not bring them back.
   */
  private void initControls(ContextMandantCopy context) {
    context.isChkHistorieEnabled = true;
    context.isChkInventurenEnabled = true;
    context.isChkInventareEnabled = true;
    context.isChkStammdatenEnabled = true;
    context.isChkBenutzerEnabled = true;
    context.isChkFotosEnabled = true;
    context.isChkJournalEnabled = context.darfJournalAnzeigen;

    context.isChkHistorieVisible = true;
    context.isChkInventurenVisible = true;
    context.isChkInventareVisible = true;
    context.isChkStammdatenVisible = true;
    context.isChkBenutzerVisible = true;
    context.isChkFotosVisible = B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true");

    context.isChkJournalVisible = true;

    // The two checks run in order, so they cascade. For example, with STAMMDATEN off and INVENTARE
    // on, this block removes INVENTARE, and the next block then also disables Historie and Fotos.
    if (!context.copyFlags.contains(ManCopyFlags.STAMMDATEN)) {
      context.isChkInventareEnabled = false;
      context.isChkInventurenEnabled = false;
      context.copyFlags.remove(ManCopyFlags.INVENTARE);
      context.copyFlags.remove(ManCopyFlags.INVENTUREN);
    }
    if (!context.copyFlags.contains(ManCopyFlags.INVENTARE)) {
      context.isChkInventurenEnabled = false;
      context.isChkHistorieEnabled = false;
      context.isChkFotosEnabled = false;
      context.copyFlags.remove(ManCopyFlags.INVENTUREN);
      context.copyFlags.remove(ManCopyFlags.HISTORIE);
      context.copyFlags.remove(ManCopyFlags.FOTOS);
    }

    // Copying needs at least one flag left after the dependency rules.
    context.isBtnCopyEnabled = !context.copyFlags.isEmpty();
  }

  /**
   * attr must be the exact name of an enum constant, because Enum.valueOf throws
   * IllegalArgumentException for any other string.
   */
  public boolean getFlag(ContextMandantCopy context, String attr) {
    ManCopyFlags flag = ManCopyFlags.valueOf(attr);
    if (flag != null) {
      return context.copyFlags.contains(flag);
    }
    return false;
  }

  public void setFlag(ContextMandantCopy context, String attr, boolean value) {
    ManCopyFlags flag = ManCopyFlags.valueOf(attr);
    if (flag != null) {
      if (value) {
        context.copyFlags.add(flag);
      } else {
        context.copyFlags.remove(flag);
      }
    }
  }

  /**
   * Reapplies the dependency rules and the copy button state after a checkbox changes.
   */
  public void flagChanged(ContextMandantCopy context){
    initControls(context);
  }

  /**
   * After the service call, the query dialog handles the "!copy" action by adding targetMandant as
   * a new row.
   */
  public void copy(ContextMandantCopy context) throws ServiceException {
    serviceProvider.getMandantenService().copyMandant(context.user, context.sourceMandant, context.targetMandant, context.deleteAnlbuVerbindung, context.copyFlags.toArray(new ManCopyFlags[0]), null);
    context.getWindow().setStatusText("Mandant " + context.sourceMandant.getMandant() +
        " nach Mandant " + context.targetMandant.getMandant() + " kopiert.");
    context.getWindow().popContext();
  }
}
