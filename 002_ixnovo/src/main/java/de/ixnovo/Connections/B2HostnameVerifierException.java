package de.ixnovo.Connections;

/**
 * Das Zertifikat der Gegenstelle passt nicht zu ihrem Hostnamen und sein Inhaber ist nicht als
 * vertrauenswuerdig hinterlegt. Der Benutzer kann den Inhaber mit
 * {@link B2HostnameVerifier#addAcceptedSubject(String)} annehmen.
 */
public class B2HostnameVerifierException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String subjectDN;

	/**
	 * Unchecked because HostnameVerifier.verify cannot declare checked exceptions.
	 */
	public B2HostnameVerifierException(String message, String subjectDN)
	{
		super(message);
		this.subjectDN = subjectDN;
	}

	/** Inhaber (Subject-DN) des abgelehnten Zertifikats */
	public String getSubjectDN()
	{
		return subjectDN;
	}
}
