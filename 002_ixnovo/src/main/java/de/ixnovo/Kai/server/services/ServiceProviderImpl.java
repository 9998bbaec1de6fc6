/*
 * Spring-managed ServiceProvider that receives every service and the SQL bean by injection and
 * returns them from the getters. After injection it starts a background thread that runs one-time
 * server initialisation. The steps run in this order: the AnlTab update, optional regeneration of
 * standard document templates, then pushing photo settings into ServerInfoService. If any of these
 * fail, the error is logged and the application is either shut down with exit code 99 or, in a web
 * application context, the background thread ends with an exception.
 */
package de.ixnovo.Kai.server.services;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.Application;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.InstanceInfo;
import de.ixnovo.Kai.server.KaiSQLBean;
import de.ixnovo.Kai.server.services.anlagenTableauService.AnlagenTableauService;
import de.ixnovo.Kai.server.services.berechtigungsService.BerechtigungsService;
import de.ixnovo.Kai.server.services.berichtsDokumentService.BerichtsDokumentService;
import de.ixnovo.Kai.server.services.freifeldDefService.FreifeldDefService;
import de.ixnovo.Kai.server.services.inventarService.InventarService;
import de.ixnovo.Kai.server.services.ipLen10Service.IpLen10Service;
import de.ixnovo.Kai.server.services.journalService.JournalService;
import de.ixnovo.Kai.server.services.lizenzService.LizenzService;
import de.ixnovo.Kai.server.services.mandantenService.MandantenService;
import de.ixnovo.Kai.server.services.mengenEinheitService.MengenEinheitService;
import de.ixnovo.Kai.server.services.orgEinheitService.OrgEinheitService;
import de.ixnovo.Kai.server.services.rubrikService.RubrikService;
import de.ixnovo.Kai.server.services.serverInfoService.ServerInfoService;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;
import de.ixnovo.Kai.server.services.standortService.StandortService;
import de.ixnovo.Kai.server.services.tabellenService.TabellenService;
import de.ixnovo.Kai.server.services.typService.TypService;
import de.ixnovo.Kai.server.services.userService.UserService;
import de.ixnovo.spring.SQLHelper;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.web.context.support.GenericWebApplicationContext;

@Primary
@Component
public class ServiceProviderImpl implements ServiceProvider {

	/**
	 * Used only in the failure path, to decide between rethrowing and shutting the application
	 * down.
	 */
	@Autowired
	private ApplicationContext appCtx;

	@Autowired
	private KaiSQLBean sqlBean;
	@Autowired
	private AnlagenTableauService anlagenTableauService;
	@Autowired
	private BerechtigungsService berechtigungsService;
	@Autowired
	private BerichtsDokumentService berichtsDokumentService;
	@Autowired
	private FreifeldDefService freifeldDefService;
	@Autowired
	private InventarService inventarService;
	@Autowired
	private IpLen10Service ipLen10Service;
	@Autowired
	private JournalService journalService;
	@Autowired
	private LizenzService lizenzService;
	@Autowired
	private MandantenService mandantenService;
	@Autowired
	private MengenEinheitService mengenEinheitService;
	@Autowired
	private OrgEinheitService orgEinheitService;
	@Autowired
	private RubrikService rubrikService;
	@Autowired
	private ServerInfoService serverInfoService;
	@Autowired
	private StandortService standortService;
	@Autowired
	private TypService typService;
	@Autowired
	private TabellenService tabellenService;
	@Autowired
	private UserService userService;
	


	@Override
	public KaiSQLBean getSqlBean() {
		return sqlBean;
	}

	@Override
	public AnlagenTableauService getAnlagenTableauService() {
		return anlagenTableauService;
	}

	@Override
	public BerechtigungsService getBerechtigungsService() {
		return berechtigungsService;
	}

	@Override
	public BerichtsDokumentService getBerichtsDokumentService() {
		return berichtsDokumentService;
	}

	@Override
	public IpLen10Service getIpLen10Service() {
		return ipLen10Service;
	}

	@Override
	public FreifeldDefService getFreifeldDefService() {
		return freifeldDefService;
	}

	@Override
	public InventarService getInventarService() {
		return inventarService;
	}

	@Override
	public JournalService getJournalService() {
		return journalService;
	}

	@Override
	public LizenzService getLizenzService() {
		return lizenzService;
	}

	@Override
	public MandantenService getMandantenService() {
		return mandantenService;
	}

	@Override
	public MengenEinheitService getMengenEinheitService() {
		return mengenEinheitService;
	}

	@Override
	public OrgEinheitService getOrgEinheitService() {
		return orgEinheitService;
	}

	@Override
	public RubrikService getRubrikService() {
		return rubrikService;
	}

	@Override
	public ServerInfoService getServerInfoService() {
		return serverInfoService;
	}

	@Override
	public StandortService getStandortService() {
		return standortService;
	}

	@Override
	public TabellenService getTabellenService() { return tabellenService; }

	@Override
	public TypService getTypService() { return typService; }

	@Override
	public UserService getUserService() {
		return userService;
	}

	@PostConstruct
	public void postProcessing() {
		// The initialisation runs on its own thread, so bean creation returns immediately. Code
		// elsewhere cannot assume these steps have finished just because the context is up.
		new Thread(() -> {
			try {
				Application.updateAnlTab(getSqlBean().get(), null);

				// Dokument-Templates
				if (B2Parameter.getInstance().get("NeuDruck", "false").equalsIgnoreCase("true")) {
					// All Buchungskreis rows are loaded, but only the one whose buckr equals
					// "0000" gets its standard templates updated. The comparison is exact and
					// case-sensitive.
					List<Buchungskreis> listBuckr = SQLHelper.selectAll(sqlBean.get(), Buchungskreis.class);
					for (Buchungskreis buckr : listBuckr) {
						if (buckr.getBuckr().equals("0000")) {
							getBerichtsDokumentService().updateStandardDocumentTemplates(buckr);
						}
					}
				}

				InstanceInfo instanceInfo = new InstanceInfo();
				instanceInfo.setFotos(B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true"));
				// The value is parsed with Long.valueOf and defaults to "100". A non-numeric
				// setting throws NumberFormatException, which lands in the catch below and takes
				// the failure path.
				instanceInfo.setFotoMaxSize(Long.valueOf(B2Parameter.getInstance().get("fotos.max-size", "100")));
				serverInfoService.updateGlobalParameters(instanceInfo);

				// This line is reached only if every earlier step succeeded.
				B2Protocol.getInstance().severe("Server ist gestartet.");
			} catch (Throwable t) {
				B2Protocol.getInstance().error(t);
				// In a web application context, the exception is rethrown. Because this code runs
				// on the background thread, that ends only this thread and does not shut the
				// server down.
				if(appCtx instanceof GenericWebApplicationContext) {
					throw new RuntimeException(t);
				}
				// Anwendung mit Exitcode 99 beenden
				new Thread(()->{
					// The exit runs on a separate thread, and SpringApplication.exit closes the
					// context and returns 99 from the generator. If System.exit were called here
					// directly, it would not return, and the finally block would never stop the
					// StartupLogger.
					System.exit(SpringApplication.exit(appCtx, new ExitCodeGenerator[]{()->(99)}));
				}).start();
			} finally {
				// Runs on every path, whether success, rethrow or shutdown, so the StartupLogger
				// is always stopped once initialisation ends.
				StartupLogger.getInstance().stop();
			}
		}).start();
	}
	
}
