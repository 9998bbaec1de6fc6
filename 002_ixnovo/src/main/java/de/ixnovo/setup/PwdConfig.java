/*
 * Password rules kept as text so the dialog can edit them: init reads them with defaults, and
 * validate requires each number to be a non-negative integer. setValuesToProperties writes all
 * four keys back trimmed.
 */
package de.ixnovo.setup;

import de.ixnovo.Exceptions.ServiceValidationException;

import java.util.Properties;

/**
 * Kennwort-Regeln: Mindestlaenge (PwdMinLen), starke Kennwoerter (PwdStrong), Gueltigkeit in
 * Tagen (PwdExpire) und erlaubte Fehlanmeldungen (MaxFaultLogin).
 */
public class PwdConfig implements Config {

	public String pwdMinLen;
	public boolean pwdStrong;
	public String pwdExpire;
	public String maxFaultLogin;

	public PwdConfig() {
	}

	@Override
	public void init(Properties properties) {
		// Defaults when a key is missing: minimum length 6, expiry 180 days, 3 failed logins.
		pwdMinLen = properties.getProperty("PwdMinLen", "6");
		// Only the text true, in any case, turns strong passwords on; anything else reads as
		// false.
		pwdStrong = properties.getProperty("PwdStrong", "false").equalsIgnoreCase("true");
		pwdExpire = properties.getProperty("PwdExpire", "180");
		maxFaultLogin = properties.getProperty("MaxFaultLogin", "3");
	}

	@Override
	public void setValuesToProperties(Properties properties) {
		// All four keys are always overwritten, so the old values need no removal first.
		properties.setProperty("PwdMinLen", pwdMinLen.trim());
		properties.setProperty("PwdStrong", pwdStrong ? "true" : "false");
		properties.setProperty("PwdExpire", pwdExpire.trim());
		properties.setProperty("MaxFaultLogin", maxFaultLogin.trim());
	}

	@Override
	public void validate() throws ServiceValidationException {
		number(pwdMinLen, "Mindestl\u00e4nge", "pwdMinLen");
		number(pwdExpire, "G\u00fcltigkeit", "pwdExpire");
		number(maxFaultLogin, "Fehlanmeldungen", "maxFaultLogin");
	}

	private static void number(String value, String text, String field) throws ServiceValidationException {
		try {
			// Surrounding blanks are ignored: ' 8 ' passes, while -1 and abc fail. A null value
			// fails through the NullPointerException caught below.
			if (Integer.parseInt(value.trim()) < 0)
				throw new ServiceValidationException(text + " ung\u00fcltig.", field);
		} catch (NumberFormatException | NullPointerException e) {
			throw new ServiceValidationException(text + " ung\u00fcltig.", field);
		}
	}

	@Override
	public void cleanUp(Properties properties) {
		properties.remove("PwdMinLen");
		properties.remove("PwdStrong");
		properties.remove("PwdExpire");
		properties.remove("MaxFaultLogin");
	}

	@Override
	public String getBezeichnung() {
		return "Kennwort-Regeln";
	}

	@Override
	public String getName() {
		return "Pwd";
	}

	@Override
	public String getIncludeName() {
		return "/de/ixnovo/setup/pwdConfig.xml";
	}
}
