/*
 * Checks that CreateBarcodeList.main writes every number from start to stop inclusive, each as a
 * ten-digit string with a modulo 11 check digit. It also pins the rules of Methods.calcCheckSum
 * and of the Standard formatter directly.
 */
package de.ixnovo.Kai.utils;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.formatter.IInvNumFormatter;
import de.ixnovo.Kai.formatter.InvNumFormatterFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CreateBarcodeList (Nummernliste mit Prüfziffer) und die Prüfziffern-Regeln der
 * Standard-Inventarnummer (Modulo 11, Gewichte 2 bis 7 von rechts), auf denen sie beruht.
 */
class CreateBarcodeListTest {

	/**
	 * The formatter is looked up by its display name and cast to IInvNumFormatter.
	 */
	static final IInvNumFormatter STANDARD = (IInvNumFormatter) InvNumFormatterFactory.getFormatter("Standard-Inventarnummer");

	@Test
	void mainWritesOneCheckedNumberPerLineFromStartToStop(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("barcodes.txt");
		// The arguments are the output file, the start and the stop. 1000 to 1010 inclusive gives
		// 11 lines.
		CreateBarcodeList.main(new String[] {file.toString(), "1000", "1010"});

		List<String> lines = Files.readAllLines(file);
		assertEquals(11, lines.size());
		for (int i = 0; i < lines.size(); i++) {
			String nummer = lines.get(i);
			assertTrue(STANDARD.isValidInvNr(nummer), nummer + ": " + STANDARD.getLastError());
			// Dropping the last character, the check digit, must give the running number 1000 + i.
			assertEquals(1000 + i, Long.parseLong(nummer.substring(0, nummer.length() - 1)), nummer);
			assertEquals(10, nummer.length(), nummer); // alle in der gespeicherten Form, auch die erste
		}
		assertEquals("0000010006", lines.get(0));
		assertEquals("0000010090", lines.get(9)); // Rest 1: Prüfziffer 10 wird 0
		assertEquals("0000010103", lines.get(10));
	}

	@Test
	void checkDigitRules() {
		// Worked example: the digits 1,0,0,0 read from the right with weights 2,3,4,5 give 0+0+0+5
		// = 5, and 11 - 5 = 6.
		assertEquals("10006", Methods.calcCheckSum("10000")); // letzte Stelle ist der Platzhalter
		assertEquals("10030", Methods.calcCheckSum("10030")); // Rest 0: Prüfziffer 11 wird 0
		// From the right, 8,7,6,5,4,3,2,1,0 times 2,3,4,5,6,7,2,3,4 sum to 138. 138 mod 11 = 6,
		// and 11 - 6 = 5.
		assertEquals("0123456785", Methods.calcCheckSum("0123456780")); // Gewichte 2..7, dann wieder 2

		assertTrue(STANDARD.isValidInvNr("10006"));
		assertFalse(STANDARD.isValidInvNr("10007"));
		assertTrue(STANDARD.getLastError().contains("Prüfziffer"));
		assertFalse(STANDARD.isValidInvNr("1000A"));
		assertThrows(IllegalArgumentException.class, () -> Methods.calcCheckSum("12a0"));

		assertEquals("0000010006", STANDARD.formatInput("10006"));
		assertEquals("0000010103", STANDARD.incrementNumber("0000010090"));
		// The largest ten-digit base has no successor that fits the stored form, so it is
		// rejected.
		assertThrows(IllegalArgumentException.class, () -> STANDARD.incrementNumber("9999999990"));

		// mit (10 Stellen) und ohne Prüfziffer
		assertEquals(11, STANDARD.getDifference("0000010006", "0000010103"));
		// The count is inclusive at both ends. The ten-digit forms carry the bases 1000 and 1010,
		// so both calls give 11.
		assertEquals(11, STANDARD.getDifference("1000", "1010"));
	}
}
