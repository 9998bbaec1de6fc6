package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.server.ResponseStatusException;

@Controller
public class JnlpCreatorServlet {

	@Autowired
	private ServletContext servletContext;

	/**
	 * Dieser Handler wird fuer alle Dateien im WEB-INF/lib-Verzeichnis
	 * benutzt. Die URL ist <context>/api/jnlp/lib/<filename>. Der Parameter response
	 * wird benutzt, um das Ergebnis zurueck zu geben.
	 * 
	 * @param request
	 *            the servlet request.
	 * @param response
	 *            the servlet response.
	 * @throws IOException
	 * @throws ServletException
	 */
	@GetMapping("${api.base.path}/jnlp/lib/*")
	public void doLibGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		String uri = request.getRequestURI();
		// Everything after "/jnlp/lib/", including further slashes, becomes the file name.
		String targetFileName = uri.substring(uri.indexOf("/jnlp/lib/") + "/jnlp/lib/".length());
		String sourceFileName = targetFileName;
		// A versioned name such as "foo_V_123.jar" is served from "foo.jar": everything from the
		// first "_V_" on is replaced by ".jar", while the download keeps the requested name.
		int idx = sourceFileName.indexOf("_V_");
		if (idx != -1) {
			sourceFileName = sourceFileName.substring(0, idx) + ".jar";
		}

		uri = "/WEB-INF/lib/" + sourceFileName;
		File f = new File(servletContext.getRealPath(uri));
		File libDir = new File(servletContext.getRealPath("/WEB-INF/lib"));
		// The requested name can contain "..", so the resolved file must lie inside WEB-INF/lib;
		// anything outside it is answered as 404, not as an error.
		if (!isInsideDirectory(libDir, f)) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}

		// probeContentType may return null, in which case no specific content type is set.
		String contentType = Files.probeContentType(f.toPath());
		response.setContentType(contentType);
		response.setHeader("Content-disposition", "attachment; filename=" + targetFileName);

		// A missing file inside the lib directory only fails here, when the FileInputStream is
		// opened, and is therefore reported as 500 rather than 404.
		try (InputStream in = new FileInputStream(f); OutputStream out = response.getOutputStream();) {
			// Copy the contents of the file to the output stream
			byte[] buffer = new byte[4194304];
			int numBytesRead;
			while ((numBytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, numBytesRead);
			}
		} catch (Exception e) {
			B2Protocol.getInstance().error(e);
			throw new ResponseStatusException(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The appended separator keeps a sibling such as "lib2" from counting as inside "lib", and the
	 * directory itself never matches.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Dieser Handler wird fuer GET-Anfragen an <context>/api/jnlp benutzt. Wird
	 * ein jnlpTemplate in den init parametern angegeben, so wird dieses geladen.
	 * Ansonsten wird versucht, die Datei /jnlp/kaiclient.jnlp zu laden. Der
	 * Parameter response wird benutzt, um das Ergebnis zurueck zu geben.
	 * 
	 * @param request
	 *            the servlet request.
	 * @param response
	 *            the servlet response.
	 * @throws IOException
	 * @throws ServletException
	 */
	@GetMapping("${api.base.path}/jnlp")
	public void doJnlpGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// GET and POST produce the same JNLP; all of the work happens in doJnlpPost.
		doJnlpPost(request, response);
	}

	/**
	 * Dieser Handler wird fuer POST-Anfragen an <context>/api/jnlp benutzt. Wird
	 * ein jnlpTemplate in den init parametern angegeben, so wird dieses geladen.
	 * Ansonsten wird versucht, die Datei /jnlp/kaiclient.jnlp zu laden. Der
	 * Parameter response wird benutzt, um das Ergebnis zurueck zu geben.
	 * 
	 * @param request
	 *            the servlet request.
	 * @param response
	 *            the servlet response.
	 * @throws IOException
	 * @throws ServletException
	 */
	@PostMapping("${api.base.path}/jnlp")
	public void doJnlpPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Template-Namen aus den init-Parametern lesen
		String jnlpTemplateFileName = servletContext.getInitParameter("jnlpTemplate");
		if (jnlpTemplateFileName == null)
			jnlpTemplateFileName = "/jnlp/kaiclient.jnlp";
		// The attachment name is the part after the last "/", e.g. "/jnlp/kaiclient.jnlp" gives
		// "kaiclient.jnlp"; a name without "/" is used whole.
		String jnlpFileName = jnlpTemplateFileName.substring(jnlpTemplateFileName.lastIndexOf("/") + 1);
		String attachment = "inline; filename=\"" + jnlpFileName + "\"";

		// HTTP-Header setzen
		response.setContentType("application/x-java-jnlp-file");
		response.setHeader("Cache-Control", "max-age=30");
		response.setHeader("Content-disposition", attachment);

		// Resource laden
		InputStream is = servletContext.getResourceAsStream(jnlpTemplateFileName);
		if (is == null)
			// es kann sein, dass es nicht ueber den ApplicationServer verwaltet wird.
			is = this.getClass().getResourceAsStream(jnlpTemplateFileName);

		if (is == null)
			throw new ServletException("Resource \"" + jnlpTemplateFileName + "\" nicht vorhanden.");

		// From here on the finally block closes the template stream, including on every error
		// path.
		try {
			// JNLP-File einlesen
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(is);
			Element root = doc.getRootElement();

			{
				// Logs every request header at config level, which helps when tracing proxy
				// headers such as X-Forwarded-Proto.
				Enumeration<String> e = request.getHeaderNames();
				while (e.hasMoreElements()) {
					String name = e.nextElement();
					B2Protocol.getInstance().config(name + ": " + request.getHeader(name));
				}
			}

			// codebase setzen
			String codebase = request.getRequestURL().toString();
			String forwardedProto = request.getHeader("X-Forwarded-Proto");
			String requestProto = codebase.substring(0, codebase.indexOf(":"));
			if (forwardedProto != null)
				if (!requestProto.equals(forwardedProto))
					codebase = forwardedProto + codebase.substring(requestProto.length());
			root.setAttribute("codebase", codebase);

			// security setzen
			String securitySetting = null;
			// Only the name of the first child of <security> is kept, so that createExtension can
			// repeat the same permission element in the extension file.
			Element security = root.getChild("security");
			if (security != null) {
				if (!security.getChildren().isEmpty()) {
					securitySetting = security.getChildren().get(0).getName();
				}
			}

			// information setzen
			Element information = root.getChild("information");
			if (information != null) {
				// A missing or unrecognised "shortcut-desktop" parameter counts as false, and in
				// that case any shortcut already in the template is removed.
				boolean createShortCut = Boolean.valueOf(servletContext.getInitParameter("shortcut-desktop"));
				if (createShortCut) {
					Element shortcut = information.getChild("shortcut");
					// A shortcut already in the template is left as it is; the install and online
					// parameters apply only to a newly created one.
					if (shortcut == null) {
						// shortcut anlegen
						shortcut = new Element("shortcut");
						information.addContent(shortcut);

						// install
						String installValue = servletContext.getInitParameter("shortcut-install");
						if (installValue != null) {
							shortcut.setAttribute("install", installValue);
						}

						// online
						String onlineValue = servletContext.getInitParameter("shortcut-online");
						if (onlineValue != null) {
							shortcut.setAttribute("online", onlineValue);
						}
					}
				} else {
					information.removeChild("shortcut");
				}
			}

			// resources setzen
			Element resources = root.getChild("resources");
			if (resources != null) {
				// j2se oder java auslesen und max heap size setzen
				{
					Element j2se = resources.getChild("j2se");
					// Older templates use <j2se>, newer ones <java>; the first one found receives
					// max-heap-size.
					if (j2se == null)
						j2se = resources.getChild("java");

					if (j2se != null) {
						String maxHeapSize = servletContext.getInitParameter("maxHeapSize");
						if (maxHeapSize != null) {
							j2se.setAttribute("max-heap-size", maxHeapSize);
						}
					}
				}

				// Beim ersten jar-Tag die Version einsetzen
				{
					// Only the first <jar> child gets the revision substituted into its
					// "{$revision}" placeholder.
					Element jar = resources.getChild("jar");
					if (jar != null) {
						String href = jar.getAttributeValue("href");
						if (href != null) {
							String version = this.getClass().getPackage().getImplementationVersion();
							if (version == null)
								version = "r????? ";
							// The version is taken from after its first character up to the first
							// space, e.g. "r12345 build" gives "12345". Without a manifest
							// version, "r????? " gives "?????". A value with no space makes
							// indexOf return -1 and substring throw.
							version = version.substring(1, version.indexOf(' '));
							href = href.replace("{$revision}", version);
							jar.setAttribute("href", href);
						}
					}
				}

				// extension erzeugen
				createExtension(resources, information, request.getServletPath(), codebase, securitySetting);
			}

			// update setzen
			Element update = root.getChild("update");
			// An <update> element already in the template always wins; one is created only when at
			// least one of the init parameters is set.
			if (update == null) {
				String updateCheck = servletContext.getInitParameter("update-check");
				String updatePolicy = servletContext.getInitParameter("update-policy");
				if (updateCheck != null || updatePolicy != null) {
					// update anlegen
					update = new Element("update");
					if (updateCheck != null)
						update.setAttribute("check", updateCheck);
					if (updatePolicy != null)
						update.setAttribute("policy", updatePolicy);
					root.addContent(update);
				}
			}

			// application-desc setzen
			Element applicationDesc = root.getChild("application-desc");
			if (applicationDesc != null) {
				// The client's server address, port and SSL flag are all derived from the possibly
				// rewritten codebase. Without an explicit port the default is filled in: 443 for
				// https, otherwise 80.
				URL url = new URL(codebase);
				String serverAddr = url.getHost();
				String serverPort = "" + (url.getPort() == -1
						? ((url.getProtocol().equalsIgnoreCase("https") ? 443 : 80))
						: url.getPort());

				String serverContextPath = servletContext.getContextPath();

				String serverServlet = servletContext.getInitParameter("serverServlet");
				if (serverServlet != null) {
					ServletRegistration servletReg = servletContext.getServletRegistration(serverServlet);
					if (servletReg != null) {
						Collection<String> mappings = servletReg.getMappings();
						// Only the first mapping of the configured servlet is appended to the
						// context path, so mapping order decides the result.
						if (!mappings.isEmpty()) {
							serverContextPath += mappings.iterator().next();
						}
					}
				}

				B2Protocol.getInstance().config("JnlpCreator: URL = >" + url + "<");
				createArgument(applicationDesc, "server.address", serverAddr);
				createArgument(applicationDesc, "server.port", serverPort);
				createArgument(applicationDesc, "server.servlet.contextPath", serverContextPath);
				createArgument(applicationDesc, "client.ssl.enabled",
						(url.getProtocol().equalsIgnoreCase("https") ? "true" : "false"));
				createArgument(applicationDesc, "spring.profiles.active", "client");

				// Uebergebe alle init-Parameter die mit "client." beginnen
				Enumeration<String> e = servletContext.getInitParameterNames();
				// An init parameter "client.x.y" is passed on as argument "x.y=value": only the
				// first "client." prefix is removed.
				while (e.hasMoreElements()) {
					String name = e.nextElement();
					if (name.startsWith("client."))
						createArgument(applicationDesc, name.substring(name.indexOf(".") + 1),
								servletContext.getInitParameter(name));
				}
			}

			// JNLP-File ausgeben
			try (OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream())) {
				String jnlp = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name())).outputString(doc);
				B2Protocol.getInstance().finer("JNLP:\n" + jnlp);
				out.write(jnlp);
			}
		} catch (IOException | JDOMException e) {
			throw new ServletException(e);
		} finally {
			is.close();
		}
	}

	/**
	 * Erzeugt ein im parent eingebettetes argument-Element mit dem Text
	 * name=value.
	 * 
	 * @param parent
	 * @param name
	 * @param value
	 */
	private void createArgument(Element parent, String name, String value) {
		// Values are logged in full at config level, including any client.* init parameter.
		B2Protocol.getInstance().config("JnlpCreator: createArgument " + name + " = >" + value + "<");

		Element argumentElement = new Element("argument");
		argumentElement.setText(name + "=" + value);
		parent.addContent(argumentElement);
	}

	/**
	 * Erzeugt eine Extension-Datei, die alle jars beinhaltet, die im resource
	 * nicht referenziert wurden. Wurde keine einzige Datei erzeugt, so wird die
	 * extension geloescht.
	 * 
	 * @param resource
	 *            das resource-element des jnlp.
	 * @param path
	 *            der path des servlets.
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private void createExtension(Element resource, Element information, String path, String codebase, String securitySetting)
			throws FileNotFoundException, IOException {
		Element extension = resource.getChild("extension");
		if (extension != null) {
			String href = extension.getAttributeValue("href");
			if (href != null) {
				String workDir = B2Parameter.getInstance().get("webapp.dir", "");
				B2Protocol.getInstance()
						.config("JnlpCreator: workind dir = " + workDir);
				// The file lives under webapp.dir plus the servlet path; with the "" default the
				// path is relative to the process working directory.
				File extJnlp = new File(workDir + path + "/" + href);

				// immer alte Extension loeschen
				extJnlp.delete();

				// Is true after the delete unless the deletion failed. In that case the existing
				// file is kept as it is and the element is not removed.
				if (!extJnlp.exists()) {
					B2Protocol.getInstance().config("JnlpCreator: create extension " + extJnlp.getAbsolutePath());
					final List<String> jarList = getJarList(resource);

					// Pruefe ob jars ausserhalb des Ext-Elements existieren
					File libDir = new File(workDir + path + "/lib");
					// Collects every jar in lib whose file name is not already referenced by the
					// main JNLP. If listFiles returns null because the directory is missing, the
					// extension element is dropped.
					File[] jarFiles = libDir.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith(".jar") && !jarList.contains(pathname.getName());
						}
					});

					if (jarFiles != null && jarFiles.length > 0) {
						// Extension erzeugen
						Document doc = new Document();
						Element root = new Element("jnlp");
						root.setAttribute("spec", "6.0+");
						root.setAttribute("codebase", codebase);
						doc.addContent(root);

						// information setzen
						Element extInformation = new Element("information");
						// Copies the main JNLP's information children, so both files carry the
						// same title, vendor and shortcut. If createExtension is called with
						// information null, this line throws.
						extInformation.addContent(information.cloneContent());
						root.addContent(extInformation);

						// resources setzen
						Element extResource = new Element("resources");
						root.addContent(extResource);
						
						// security setzen
						if (securitySetting != null) {
							Element security = new Element("security");
							root.addContent(security);
							security.addContent(new Element(securitySetting));
						}

						// component-desc setzen
						Element desc = new Element("component-desc");
						root.addContent(desc);

						// Alle jars eintragen
						for (File jarFile : jarFiles) {
							Element jarElement = new Element("jar");
							extResource.addContent(jarElement);
							jarElement.setAttribute("href", "lib/" + jarFile.getName());
							// The first jar listed is downloaded eagerly and the rest lazily;
							// listFiles order is unspecified, so which jar comes first is not
							// fixed.
							if (extResource.getChildren().size() == 1)
								jarElement.setAttribute("download", "eager");
							else
								jarElement.setAttribute("download", "lazy");
						}

						try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(extJnlp));) {
							String jnlp = new XMLOutputter(Format.getPrettyFormat().setEncoding(StandardCharsets.UTF_8.name())).outputString(doc);
							B2Protocol.getInstance().finer("JNLP-EXT:\n" + jnlp);
							out.write(jnlp);
						}
						return;
					}
				} else {
					B2Protocol.getInstance().config("JnlpCreator: found extension => " + extJnlp.getAbsolutePath());
					return;
				}
			}
			extension.getParent().removeContent(extension);
		}
	}

	/**
	 * Liest alle jar in den Ressourcen aus und liefert eine Liste aller
	 * Dateinamen.
	 * 
	 * @param resource
	 * @return
	 */
	private List<String> getJarList(Element resource) {
		List<String> result = new ArrayList<>();
		for (Object child : resource.getChildren()) {
			if (child instanceof Element) {
				Element childElement = (Element) child;
				if (childElement.getName().equals("jar")) {
					String href = childElement.getAttributeValue("href");
					if (href != null) {
						// Keeps only the file name after the last "/", matching the names produced
						// by listFiles.
						int idx = href.lastIndexOf("/");
						if (idx != -1) {
							href = href.substring(idx + 1);
						}
						result.add(href);
					}
				}
			}
		}
		return result;
	}
}
