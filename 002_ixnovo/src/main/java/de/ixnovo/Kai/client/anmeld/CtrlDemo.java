/*
 * Controls the demo frame. When the context is initialised, it looks up a bundled demo PDF, shows
 * the read button only if the PDF exists, and loads the bundled demo text into the context. The
 * "HINT" action opens a viewer for the PDF, or brings an open one to the front. The "CLOS" action
 * closes the viewer and leaves the frame.
 */
package de.ixnovo.Kai.client.anmeld;

import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.Kai.client.SubCtrl;
import de.ixnovo.ScreenItems2.B2DialogContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;

import org.springframework.stereotype.Component;

@Component
public class CtrlDemo extends SubCtrl
{

	public CtrlDemo() {
		super(ContextDemo.class);
	}

	public void onInitContext(String opecod, B2DialogContext oldContext, B2DialogContext newContext) {
		if (newContext instanceof ContextDemo) {
			initDialog((ContextDemo)newContext);
		}
	}

	private void initDialog(ContextDemo context) {
		// A null result hides the read button.
		context.pdfLocation = this.getClass().getResource("/demo/demo.pdf");
		context.isBtnLesenVisible = context.pdfLocation != null;
		
		StringBuffer text = new StringBuffer();
		// The text is read line by line, and every line, including the last, ends with "\n". On an
		// IOException the exception message is shown instead.
		try (InputStream is = this.getClass().getResourceAsStream("/demo/demo.txt");
			 BufferedInputStream buf = new BufferedInputStream(is);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(buf)))
		{
			String line = reader.readLine();
			while (line != null) {
				text.append(line).append("\n");
				line = reader.readLine();
			}
			context.text = text.toString();
		} catch (IOException e) {
			context.text = e.getMessage();
		}
		
	}
	
	public boolean handleContext(String opecod, B2DataItem currentDataItem, Stack<B2DialogContext> contextStack)
			throws Exception {
		// Only acts when the demo context is on top of the stack. Returning false leaves the
		// action to other handlers.
		if (contextStack.peek() instanceof ContextDemo) {
			ContextDemo context = (ContextDemo)contextStack.peek();
			if (opecod.equals("HINT")) {
				if ( context.demoDialog == null )
					context.demoDialog = new DemoDialog(context.pdfLocation, "Demoversion");
				else
					context.demoDialog.bringToFront();
				return true;
			} else if (opecod.equals("CLOS")) {
				// The viewer is closed before the context is popped, so it does not outlive the
				// frame.
				if ( context.demoDialog != null )
					context.demoDialog.close();
				context.getWindow().popContext();
				return true;
			}
		}
		return false;
	}
}
