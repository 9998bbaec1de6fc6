/*
 * Manages maintenance-package zip files kept in one dump directory per mandant, whose base path
 * comes from the "DumpDir" parameter. It can list, upload, download and delete those files. Each
 * zip is turned into a Wartungspaket by reading its "inhalt.properties" entry. Listing results are
 * cached in the WARTUNGSPAKETE cache, and upload and delete clear every entry of that cache so the
 * next listing re-reads the directory. All file names coming from callers go through resolveInDir
 * before any file access. Upload, download and delete each write a journal entry under "SUPPGET".
 */
package de.ixnovo.Kai.server.services.wartungspaketService;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.Const;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.pojo.Wartungspaket;
import de.ixnovo.Kai.server.AbstractKaiServiceImpl;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.springframework.cache.annotation.CacheConfig;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
@CacheConfig(cacheNames = "WARTUNGSPAKETE")
public class WartungspaketServiceImpl extends AbstractKaiServiceImpl implements WartungspaketService
{
	@Override
	@Cacheable
	@WebCacheMethod
	public List<Wartungspaket> getAllWartungspakete(User user, @WebCacheParam Mandant mandant) throws ServiceException
	{
		try
		{
			// The regex matches the whole path string, so only names ending in ".zip" in any
			// letter case are listed; subdirectories and other files are skipped. Every zip yields
			// an entry, and unreadable ones come back flagged invalid rather than being dropped.
			return Files.list(getDumpDir(mandant))
					.filter(f -> f.toString().matches(".*\\.[zZ][iI][pP]"))
					.map(p -> createWartungspaket(mandant.getMandant(), p))
					.toList();
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	@Override
	@CacheEvict(allEntries = true)
	public Boolean deleteWartungspaket(User user, Wartungspaket wartungspaket) throws ServiceException
	{
		// The mandant directory is resolved against the base dump path without going through
		// getDumpDir, so a missing directory is not created here. The trimmed target mandant must
		// still stay inside the base path.
		Path mandantDir = resolveInDir(Paths.get(B2Parameter.getInstance().get("DumpDir", "../dump")), wartungspaket.getTargetMandant().trim());
		Path file = resolveInDir(mandantDir, wartungspaket.getFilename());
		try
		{
			// Returns true only when a file was actually removed. A missing file falls through to
			// the "nicht vorhanden" exception, so the method either returns true or throws.
			if (Files.deleteIfExists(file))
			{
				serviceProvider.getJournalService().log("SUPPGET",
						"IDEL",
						user,
						null,
						wartungspaket,
						0,
						"Wartungspaket \"" + wartungspaket.getFilename() + "\" gelöscht.");
				return true;
			}
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
		throw new ServiceException("Wartungspaket nicht vorhanden.");
	}

	@Override
	@CacheEvict(allEntries = true)
	public Wartungspaket uploadWartungspaket(User user, Mandant mandant, String filename, InputStream is) throws ServiceException
	{
		Path target = resolveInDir(getDumpDir(mandant), filename);
		// The explicit check gives a readable message. Files.copy without REPLACE_EXISTING would
		// also fail on an existing file, and that failure is wrapped as a ServiceException below.
		if (Files.exists(target))
			throw new ServiceException("Wartungspaket existiert bereits.");
		try
		{
			Files.copy(is, target);
			// The copied file is parsed right away, so an upload that is not a valid package is
			// still stored and is returned flagged invalid.
			Wartungspaket wartungspaket = createWartungspaket(mandant.getMandant(), target);
			if (wartungspaket != null)
				serviceProvider.getJournalService().log("SUPPGET",
						"UPLD",
						user,
						null,
						wartungspaket,
						0,
						"Wartungspaket \"" + wartungspaket.getFilename() + "\" hochgeladen.");
			return wartungspaket;
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	@Override
	public void streamWartungspaket(User user, Wartungspaket wartungspaket, OutputStream out) throws ServiceException
	{
		// The dump directory is found from the package's target mandant through the mandant
		// service, not from a Mandant given by the caller.
		Mandant mandant = serviceProvider.getMandantenService().getMandant(user, wartungspaket.getTargetMandant());
		Path target = resolveInDir(getDumpDir(mandant), wartungspaket.getFilename());
		if (!Files.exists(target))
			throw new ServiceException("Wartungspaket " + wartungspaket.getFilename() + " existiert nicht.");
		try
		{
			Files.copy(target, out);
			serviceProvider.getJournalService().log("SUPPGET",
					"DNLD",
					user,
					null,
					wartungspaket,
					0,
					"Wartungspaket \"" + wartungspaket.getFilename() + "\" heruntergeladen.");
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/* ------ Helper functions ------ */

	private Path resolveInDir(Path dir, String name) throws ServiceException
	{
		// The returned path keeps the caller's form, but the check runs on normalized absolute
		// paths. For example, "../other/x.zip" normalizes outside the base and is rejected. An
		// empty name or "." normalizes to the base itself and is rejected too, so only paths
		// strictly below dir pass.
		Path target = Paths.get(dir.toString(), name);
		Path base = dir.toAbsolutePath().normalize();
		Path normalized = target.toAbsolutePath().normalize();
		if (!normalized.startsWith(base) || normalized.equals(base))
			throw new ServiceException("Ungültiger Dateiname: " + name);
		return target;
	}

	private Path getDumpDir(Mandant mandant) throws ServiceException
	{
		// The mandant key is trimmed and appended to the "DumpDir" parameter, which defaults to
		// "../dump". Mandant "A1 " maps to "../dump/A1".
		Path dumpDir = Paths.get(B2Parameter.getInstance().get("DumpDir", "../dump") + "/" + mandant.getMandant().trim());
		if (Files.exists(dumpDir))
		{
			if (!Files.isDirectory(dumpDir))
				throw new ServiceException("Pfad " + dumpDir + " ist kein Verzeichnis.");
		}
		else
		{
			try
			{
				// A missing directory, including any missing parents, is created on first use.
				// Listing and uploading therefore work for a mandant that has no packages yet.
				Files.createDirectories(dumpDir);
			}
			catch (IOException e)
			{
				throw new ServiceException("Verzeichnis " + dumpDir + " kann nicht angelegt werden.", e);
			}
		}
		return dumpDir;
	}

	/**
	 * Reads the package description from the "inhalt.properties" entry of the zip file; files without a
	 * readable description are returned as invalid packages.
	 */
	private Wartungspaket createWartungspaket(String mandant, Path file)
	{
		Wartungspaket result = null;
		try (ZipFile zipFile = new ZipFile(file.toFile()))
		{
			List<? extends FileHeader> fileHeaderList = zipFile.getFileHeaders();
			// The loop does not stop at the first match. Each entry ending in "inhalt.properties"
			// rebuilds result, so the last matching entry wins.
			for (int i = 0; i < fileHeaderList.size(); i++)
			{
				FileHeader fileHeader = fileHeaderList.get(i);
				if (fileHeader != null && fileHeader.getFileName().endsWith("inhalt.properties"))
					try (InputStream is = zipFile.getInputStream(fileHeader))
					{
						Properties properties = new Properties();
						properties.load(is);
						result = new Wartungspaket();
						result.setMandant(properties.getProperty("Mandant", "?"));
						result.setBuckr(properties.getProperty("Buchungskreis", ""));
						result.setVersion(properties.getProperty("Version", "?"));
						result.setUserid(properties.getProperty("Ersteller", "?"));
						result.setResourceid("");
						result.setComment(properties.getProperty("Kommentar", "").trim());
						result.setFilename(file.getFileName().toString());
						try
						{
							// Datum and Uhrzeit are joined with a space before parsing. If both
							// are missing, the defaults give "31.12.2099 23:59:59". A parse
							// failure leaves creationtime unset and appends the parser message to
							// the comment, e.g. an empty Kommentar becomes ", " followed by the
							// message.
							result.setCreationtime(new Timestamp(Const.SDF_ddMMyyyyHHmmss.parse(properties.getProperty("Datum", "31.12.2099")
									+ " "
									+ properties.getProperty("Uhrzeit", "23:59:59"))
									.getTime()));
						}
						catch (ParseException e)
						{
							result.setComment(Optional.ofNullable(result.getComment()).orElse("") + ", " + e.getMessage());
						}
						try
						{
							BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
							// The id is the file's last-modified time in milliseconds. If the
							// attributes cannot be read, id stays null and is replaced by
							// System.nanoTime() further down.
							result.setId(attrs.lastModifiedTime().toMillis());
							result.setFilesize(attrs.size());
						}
						catch (IOException e)
						{
							result.setComment(Optional.ofNullable(result.getComment()).orElse("") + ", " + e.getMessage());
						}
						result.setTargetMandant(mandant);
						result.setInvalid(false);
						// Boolean.parseBoolean gives true only for "true" in any case, so a
						// missing or misspelled key turns the flag off.
						result.setFlagConfig(Boolean.parseBoolean(properties.getProperty("Konfiguration")));
						result.setFlagLogfiles(Boolean.parseBoolean(properties.getProperty("Logdateien")));
						result.setFlagStammdaten(Boolean.parseBoolean(properties.getProperty("Stammdaten")));
						result.setFlagInventare(Boolean.parseBoolean(properties.getProperty("Inventare")));
						// Fotos is only flagged when the global "fotos.enabled" parameter, which
						// defaults to "true", also reads "true".
						result.setFlagFotos(
								B2Parameter.getInstance().get("fotos.enabled", "true").equalsIgnoreCase("true")
										&& Boolean.parseBoolean(properties.getProperty("Fotos")));
						result.setFlagHistorie(Boolean.parseBoolean(properties.getProperty("Historie")));
						result.setFlagInventuren(Boolean.parseBoolean(properties.getProperty("Inventuren")));
						result.setFlagEreignisprotokoll(Boolean.parseBoolean(properties.getProperty("Ereignisprotokoll")));
						result.setFlagBenutzer(Boolean.parseBoolean(properties.getProperty("Benutzer")));
						result.setFlagBerechtigungen(Boolean.parseBoolean(properties.getProperty("Berechtigungen")));
						if (result.getId() == null)
							result.setId(System.nanoTime());
					}
			}
		}
		catch (IOException e)
		{
			// A file that cannot be opened as a zip lands here. The error is only printed when the
			// protocol level is WARNING or a finer level, and the file is then described by the
			// fallback below.
			if (B2Protocol.getInstance().getLevel().intValue() <= Level.WARNING.intValue())
				B2Protocol.getInstance().printError(e);
		}
		if (result == null)
		{
			// This fallback builds an invalid package from file attributes alone. The creation
			// time becomes the last-modified time, and the comment is "Ungültige Datei".
			result = new Wartungspaket();
			result.setFilename(file.toString());
			result.setComment("Ungültige Datei");
			result.setFilename(file.getFileName().toString());
			try
			{
				BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
				result.setId(attrs.lastModifiedTime().toMillis());
				result.setFilesize(attrs.size());
				result.setCreationtime(new Timestamp(attrs.lastModifiedTime().toMillis()));
			}
			catch (IOException e)
			{
				result.setComment(Optional.ofNullable(result.getComment()).orElse("") + ", " + e.getMessage());
			}
			result.setTargetMandant(mandant);
			result.setInvalid(true);
			if (result.getId() == null)
				result.setId(System.nanoTime());
		}
		return result;
	}
}
