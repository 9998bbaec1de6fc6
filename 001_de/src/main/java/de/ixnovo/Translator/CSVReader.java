package de.ixnovo.Translator;

import de.ixnovo.Basics.FileDialog;

import java.awt.Component;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest CSV-Dateien (Trennzeichen ";", Texte in Anfuehrungszeichen, auch ueber Zeilenenden). Jeder
 * Satz ist eine Map Feldname -&gt; Wert (Text). Die Feldnamen kommen aus der Kopfzeile, aus der
 * beim Oeffnen angegebenen Liste oder lauten "field_0", "field_1", ...
 */
public class CSVReader extends ReaderAdapter
{
	protected char separator;
	protected char quote;
	protected Charset charset = Charset.defaultCharset();

	private String[] fieldNames;
	private List<List<String>> rows;
	private int rowIndex;

	/** Setzt den Zeichensatz der Datei */
	public CSVReader setCharset(Charset charset)
	{
		this.charset = charset;
		return this;
	}

	/**
	 * Setzt die Parameter des Formats (Trennzeichen, Anfuehrungszeichen) vor dem Lesen.
	 */
	protected void initParameter() throws Exception
	{
		separator = ';';
		// Subclasses override this for other formats. read calls it before split, so the values
		// apply to the next file read.
		quote = '"';
	}

	@Override
	public boolean open(Component parent, Object source, boolean withHeadline) throws Exception
	{
		if (!read(parent, source))
			return false;
		if (withHeadline)
		{
			// The header row is removed from rows, so getRecordCount excludes it. An empty file
			// gives no field names.
			fieldNames = rows.isEmpty() ? new String[0] : rows.remove(0).toArray(new String[0]);
			for (int i = 0; i < fieldNames.length; i++)
				fieldNames[i] = fieldNames[i].trim();
		}
		return true;
	}

	/**
	 * Oeffnet die Datei ohne Kopfzeile; die Spalten heissen wie in fieldNames angegeben.
	 */
	public boolean open(Component parent, Object source, String[] fieldNames) throws Exception
	{
		if (!read(parent, source))
			return false;
		// Set after read, because read resets fieldNames to null.
		this.fieldNames = fieldNames;
		return true;
	}

	private boolean read(Component parent, Object source) throws Exception
	{
		String fileName;
		if (source instanceof File)
			fileName = ((File) source).getPath();
		else if (source != null)
			fileName = source.toString();
		else
			fileName = FileDialog.execute(parent, getName(), "Import", "csv");
		if (fileName == null)
			return false;

		initParameter();
		// The whole file is decoded at once with charset, which defaults to the platform charset.
		rows = split(new String(Files.readAllBytes(new File(fileName).toPath()), charset));
		rowIndex = 0;
		fieldNames = null;
		return true;
	}

	/** Zerlegt den Dateiinhalt in Zeilen und Felder; leere Zeilen werden uebergangen */
	private List<List<String>> split(String content)
	{
		List<List<String>> result = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		boolean rowHasData = false;
		int len = content.length();
		for (int i = 0; i < len; i++)
		{
			char c = content.charAt(i);
			if (inQuotes)
			{
				if (c == quote)
				{
					// A doubled quote inside quotes yields one literal quote. A single quote ends
					// quoted mode.
					if (i + 1 < len && content.charAt(i + 1) == quote)
					{
						field.append(quote);
						i++;
					}
					else
						inQuotes = false;
				}
				else
					field.append(c);
			}
			else if (c == quote)
			{
				// A quote outside quotes opens quoted mode even in mid-field. A field of just ""
				// still counts as data, so its row is kept.
				inQuotes = true;
				rowHasData = true;
			}
			else if (c == separator)
			{
				row.add(field.toString());
				field.setLength(0);
				rowHasData = true;
			}
			else if (c == '\r' || c == '\n')
			{
				// CRLF counts as one line end. A line end inside quotes is never reached here and
				// stays part of the field.
				if (c == '\r' && i + 1 < len && content.charAt(i + 1) == '\n')
					i++;
				// Lines with no characters at all are skipped. A line of only ";" gives a row of
				// two empty fields.
				if (rowHasData || field.length() > 0)
				{
					row.add(field.toString());
					result.add(row);
				}
				row = new ArrayList<>();
				field.setLength(0);
				rowHasData = false;
			}
			else if (c != '\uFEFF' || i > 0)
			{
				field.append(c);
				rowHasData = true;
			}
		}
		// This adds the last row when the file lacks a final line end. An unclosed quote puts the
		// rest of the file into that field.
		if (rowHasData || field.length() > 0)
		{
			row.add(field.toString());
			result.add(row);
		}
		return result;
	}

	@Override
	public String getName()
	{
		return "CSV-Import";
	}

	/** Feldnamen aus Kopfzeile oder Vorgabe; ohne beide "field_0", "field_1", ... */
	@Override
	public List<String> getColumnNames(String sheetName)
	{
		List<String> result = new ArrayList<>();
		if (fieldNames != null)
			result.addAll(java.util.Arrays.asList(fieldNames));
		else if (rows != null && !rows.isEmpty())
			for (int i = 0; i < rows.get(0).size(); i++)
				result.add("field_" + i);
		return result;
	}

	@Override
	public int getRecordCount()
	{
		return rows == null ? 0 : rows.size();
	}

	/**
	 * Naechster Satz als Map Feldname -&gt; Wert oder null am Ende. Fehlende Spalten sind "",
	 * Spalten ohne Feldnamen entfallen.
	 */
	@Override
	public Object getNextRecord() throws Exception
	{
		if (rows == null || rowIndex >= rows.size())
			return null;
		List<String> row = rows.get(rowIndex++);
		Map<String, Object> result = new LinkedHashMap<>();
		if (fieldNames == null)
		{
			for (int i = 0; i < row.size(); i++)
				result.put("field_" + i, row.get(i));
		}
		else
		{
			// Columns beyond the field names are dropped and missing ones become "". With a
			// repeated field name, the later column wins.
			for (int i = 0; i < fieldNames.length; i++)
				result.put(fieldNames[i], i < row.size() ? row.get(i) : "");
		}
		return result;
	}

	@Override
	public void close() throws Exception
	{
		// After close, getNextRecord returns null and getRecordCount returns 0.
		rows = null;
	}
}
