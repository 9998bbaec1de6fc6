/*
 * Controls the sync dialog. onInitContext fills ContextSync from the action code and the preceding
 * context, and download, upload and ausfuehren all run sync, either with a fixed action code or
 * with the stored one. sync takes the login data from the window's context stack and logs in on a
 * newly created remote ServiceProvider. It then picks the Mandant and the first Buchungskreis
 * after sorting, and starts Sync.sync in a progress bar. The local and remote providers are passed
 * in an order that depends on the transfer direction. The protocol text ends up in the context,
 * and the result in the status line.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2ProgressBar;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Sync;
import de.ixnovo.Kai.SyncStatusListener;
import de.ixnovo.Kai.client.ClientConfig;
import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.ServiceProvider;
import de.ixnovo.Kai.shared.comparator.BuckrComparator;
import de.ixnovo.Kai.shared.enumeration.ManBuckrMode;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Datenabgleich des Laptops mit dem Server: meldet den Benutzer der Anmeldung am Server an und
 * uebertraegt die Daten seines Mandanten (Sync) vom Server auf den Laptop oder zurueck.
 */
@Component
public class CtrlSync extends SubCtrl {

	/**
	 * This is the local provider; sync pairs it with the remote one that is created on each call.
	 */
	@Autowired
	private ServiceProvider serviceProvider;

	public CtrlSync() {
		super(ContextSync.class);
	}

	@Override
	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextSync) {
			ContextSync context = (ContextSync) newContext;
			context.actionCode = opecod;
			// Only the two file actions count as offline, so any other code, including null, sets
			// isOnline to true.
			context.isOnline = !"!fileImport".equals(opecod) && !"!fileExport".equals(opecod);
			// The resource id comes from the login dialog when that was the previous context;
			// otherwise it comes from the ResourceID parameter, upper-cased, with "" as default.
			context.resourceid = oldContext instanceof ContextAnmeld ? ((ContextAnmeld) oldContext).resourceid
					: B2Parameter.getInstance().get("ResourceID", "").toUpperCase();
			context.protokoll = "";
			context.setCaption("!fileImport".equals(opecod) ? "Datei importieren" : "!fileExport".equals(opecod) ? "Datei exportieren" : "Synchronisieren");
		}
	}

	public void download(ContextSync context) throws Throwable {
		sync(context, "!download");
	}

	public void upload(ContextSync context) throws Throwable {
		sync(context, "!upload");
	}

	public void ausfuehren(ContextSync context) throws Throwable {
		sync(context, context.actionCode);
	}

	/**
	 * Anmeldung am Server mit den Daten der Anmeldung, dann der Abgleich im Fortschrittsdialog;
	 * "!download" liest vom Server, "!upload" schreibt auf den Server.
	 */
	private void sync(final ContextSync context, String actionCode) throws Throwable {
		// The loop walks the whole stack, so the last ContextAnmeld found wins. Without one, sync
		// stops before any server call.
		ContextAnmeld anmeld = null;
		for (B2DialogContext c : context.getWindow().getContextStack())
			if (c instanceof ContextAnmeld)
				anmeld = (ContextAnmeld) c;
		if (anmeld == null)
			throw new ServiceException("Anmeldedaten fehlen.");

		ServiceProvider remote = ClientConfig.createServiceProvider();
		// The password is passed through B2Utils.encryptAES before login.
		User user = remote.getUserService().login(anmeld.mandant, anmeld.userid, B2Utils.encryptAES(anmeld.password), false);

		// A null or empty Mandant in the login data matches every entry, so the first Mandant
		// returned is used.
		String ms = Optional.ofNullable(anmeld.mandant).orElse("").trim();
		Mandant mandant = remote.getMandantenService().getAllMandanten(user, ManBuckrMode.ALL).stream()
				.filter(m -> ms.isEmpty() || m.getMandant().equals(ms)).findFirst().orElse(null);
		if (mandant == null)
			throw new ServiceException("Kein Mandant f\u00fcr den Benutzer vorhanden.");
		List<Buchungskreis> buckrList = remote.getMandantenService().getAllBuchungskreisePerMandant(user, mandant, ManBuckrMode.ALL);
		if (buckrList.isEmpty())
			throw new ServiceException("Kein Buchungskreis f\u00fcr Mandant " + mandant.getMandant() + " vorhanden.");
		// After sorting, only the first Buchungskreis, buckrList.get(0), is passed on.
		buckrList.sort(BuckrComparator.getInstance());

		// For example, "!upload" and "!sync" give false, and "!fileImport" gives true only when
		// DialogController.abgekoppelt is set.
		boolean download = "!download".equals(actionCode) || "!fileExport".equals(actionCode)
				|| ("!fileImport".equals(actionCode) && DialogController.abgekoppelt);
		// Only the protocol text is kept; the message argument is ignored.
		SyncStatusListener listener = (message, protokoll) -> context.protokoll = protokoll;
		// The two providers swap places with the direction: the remote one comes first when
		// download is true, and the local one first otherwise.
		B2ProgressBar pb = new B2ProgressBar("Datenabgleich", Sync.class, "sync", new Object[] { download ? remote : serviceProvider,
				download ? serviceProvider : remote, user, buckrList.get(0), context.resourceid == null ? "" : context.resourceid.trim(), null,
				actionCode, listener });
		pb.start();
		// An exception from the run is rethrown here, before any status text is set.
		if (pb.getLastException() != null)
			throw pb.getLastException();
		// String.valueOf turns a null result into "null".
		context.getWindow().setStatusText(pb.isCancelled() ? "Vorgang abgebrochen." : String.valueOf(pb.getResult()));
	}
}
