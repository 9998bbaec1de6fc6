/*
 * Drives B2DialogController.execute with three action codes on a stack of two contexts and records
 * which controller hooks receive them. Objenesis creates the controller without running a
 * constructor. The window's refreshPending flag is set through reflection before any action runs.
 * Ctrl collects the codes it sees, and the window's top context shows the effect of UP.
 */
package de.ixnovo.ScreenItems2;

import static org.junit.jupiter.api.Assertions.*;

import de.ixnovo.DataItems.B2DataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/**
 * Die Verteilung der Aktionen: "!name" ruft name(Kontext) des Controllers, andere Codes gehen an
 * handleContext, "UP" schliesst den obersten Kontext, auch wenn handleContext jeden Code annimmt.
 */
class B2DialogControllerTest {

	/**
	 * A dialog context that has only a controller; the second super argument is null.
	 */
	static class Dialog extends B2DialogContext {
		Dialog(B2DialogController controller) {
			super(controller, null);
		}
	}

	/**
	 * Registered with Dialog.class and never handed to dc explicitly; codes records every call in
	 * order.
	 */
	static class Ctrl extends B2SubCtrl {
		final List<String> codes = new ArrayList<>();

		Ctrl() {
			super(Dialog.class);
		}

		/**
		 * Target of "!speichern": public, with the context type as its only parameter.
		 */
		public void speichern(Dialog dialog) {
			codes.add("!speichern");
		}

		@Override
		public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack) {
			codes.add(opecod);
			return true;
		}
	}

	@Test
	void aktionenNachCode() throws Throwable {
		B2DialogController dc = new ObjenesisStd().newInstance(B2DialogController.class); // ohne Fenster
		B2DialogWindow window = new B2DialogWindow(dc, null);
		java.lang.reflect.Field anzeige = B2DialogWindow.class.getDeclaredField("refreshPending");
		anzeige.setAccessible(true);
		anzeige.set(window, true); // ohne Fenster nichts anzeigen
		Ctrl ctrl = new Ctrl();
		// Two contexts are stacked; every action except the last goes to the top one.
		B2DialogContext unten = window.pushContext(new Dialog(dc));
		B2DialogContext oben = window.pushContext(new Dialog(dc));

		dc.execute(new B2Action(oben, "!speichern", null));
		dc.execute(new B2Action(oben, "ISUC", null));
		dc.execute(new B2Action(oben, "UP", null));

		// UP does not appear, and the unten context is on top again afterwards.
		assertEquals(List.of("!speichern", "ISUC"), ctrl.codes);
		assertSame(unten, window.peekContext());
		// A "!" code without a matching method ends in a NoSuchMethodException thrown out of
		// execute.
		assertThrows(NoSuchMethodException.class, () -> dc.execute(new B2Action(unten, "!fehlt", null)));
	}
}
