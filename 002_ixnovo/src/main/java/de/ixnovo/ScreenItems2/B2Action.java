package de.ixnovo.ScreenItems2;

/**
 * Eine Aktion eines Dialogs: der Kontext, in dem sie ausgeloest wurde, der Aktionscode
 * ("!methode", vierstellige Codes wie "ISUC", "UP", "REFR"), der Ausloeser und ein beliebiges
 * Aktionsobjekt.
 */
public class B2Action {

	private final B2DialogContext context;
	private final Object sender;
	private final String actionCode;
	private final Object actionObject;

	public B2Action(B2DialogContext context, String actionCode, Object actionObject) {
		// This constructor creates the action without a sender.
		this(context, null, actionCode, actionObject);
	}

	public B2Action(B2DialogContext context, Object sender, String actionCode, Object actionObject) {
		this.context = context;
		this.sender = sender;
		// A null code becomes "", so getActionCode never returns null.
		this.actionCode = actionCode == null ? "" : actionCode;
		this.actionObject = actionObject;
	}

	public B2DialogContext getContext() {
		return context;
	}

	public Object getSender() {
		return sender;
	}

	public String getActionCode() {
		return actionCode;
	}

	public Object getActionObject() {
		return actionObject;
	}

	@Override
	public String toString() {
		// The result looks like "REFR@ContextLogin", or just the code when there is no context.
		return actionCode + (context == null ? "" : "@" + context.getClass().getSimpleName());
	}
}
