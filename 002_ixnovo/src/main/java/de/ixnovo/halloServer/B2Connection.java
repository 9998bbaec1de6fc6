/*
 * Sends one request to an application and reads its reply. anfragen3 writes the application ID, a
 * MsgPrefix3 and the request record into a buffer and compresses it. It passes the buffer to the
 * client chosen in the constructor, then decompresses and parses the reply. Return code, message
 * and status of the latest call stay in fields for the getters.
 */
package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Connections.B2ConnectionClient;
import de.ixnovo.DataItems.B2DataGroupItem;
import de.ixnovo.halloServer.messages.B3AbstractMessage;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;
import de.ixnovo.halloServer.messages.DtaApplID;
import de.ixnovo.halloServer.messages.MsgPrefix3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Verbindung zu einer Anwendung (applID), über die Anfragen (TAC/OPC, Anfrage- und Antwortsatz)
 * gestellt werden. Die Verbindungsart steht in der Eigenschaft "Connection":
 * <ul>
 * <li>local, client, Http, Https: über einen RmiDispatcher, dem der IpLen10Service gesetzt wird,</li>
 * <li>IpLen5, IpLen10: über TCP an "Ip-Adresse" (host:port); jede Nachricht mit 5- bzw.
 * 10-stelliger Längenangabe davor.</li>
 * </ul>
 * Kommunikationsfehler ergeben den Returncode 99 und ihren Text als Meldung.
 */
public class B2Connection {

	public static final int RC_KOMMUNIKATIONSFEHLER = 99;

	private final String applID;
	private final String version;
	private final B2ConnectionClient client;
	private String userID = "";
	private String profil = "";
	private int retcode;
	private String message = "";
	private char[] status = new char[2];

	public B2Connection(Properties properties, String applID, String version) {
		this.applID = applID;
		this.version = version;
		String type = properties.getProperty("Connection", "local").trim();
		if (type.equalsIgnoreCase("IpLen5") || type.equalsIgnoreCase("IpLen10")) {
			// A blank Timeout counts as 0; the value is in seconds, and 0 leaves connect and read
			// without a time limit.
			int timeout = Integer.parseInt(properties.getProperty("Timeout", "0").trim().isEmpty() ? "0" : properties.getProperty("Timeout", "0").trim());
			client = new IpLenClient(properties.getProperty("Ip-Adresse"), type.equalsIgnoreCase("IpLen5") ? 5 : 10, timeout);
		} else if (type.equalsIgnoreCase("local") || type.equalsIgnoreCase("client") || type.equalsIgnoreCase("http")
				|| type.equalsIgnoreCase("https")) {
			client = new RmiDispatcher();
		} else {
			throw new IllegalArgumentException("Unbekannte Verbindungsart: " + type);
		}
	}

	public B2ConnectionClient getConnectionClient() {
		return client;
	}

	/**
	 * Benutzer und Berechtigungsprofil, die in jeder Anfrage mitgehen.
	 */
	public void setUser(String userID, String profil) {
		// Null is kept as an empty string; both values go into the prefix of every later request.
		this.userID = userID == null ? "" : userID;
		this.profil = profil == null ? "" : profil;
	}

	/**
	 * Stellt die Anfrage und liest die Antwort in resp.
	 *
	 * @return Returncode der Anwendung (0: in Ordnung), 99 bei Kommunikationsfehlern
	 */
	public int anfragen3(String tac, String opc, B2DataGroupItem req, B2DataGroupItem resp) {
		try {
			// Request layout in order: DtaApplID, MsgPrefix3, then the request record if given.
			B2ByteBuffer inBuf = new B2ByteBuffer(65536);
			DtaApplID messageApplID = new DtaApplID();
			messageApplID.applID.fromExternalString(applID);
			messageApplID.schreibDich(inBuf);
			MsgPrefix3 prefix = new MsgPrefix3();
			prefix.userID.fromExternalString(userID);
			prefix.profil.fromExternalString(profil);
			prefix.versionNumber.fromExternalString(version);
			prefix.tranZustand.fromExternalString(tac);
			prefix.opeCode.fromExternalString(opc);
			prefix.schreibDich(inBuf);
			if (req != null)
				req.schreibDich(inBuf);

			B2ByteBuffer outBuf = B2Utils.decompress(client.converse(B2Utils.compress(inBuf)));
			// The reply begins with the prefix alone, without an application ID, so reading starts
			// at 0 and overwrites the fields of the same prefix object.
			outBuf.position = 0;
			prefix.liesDich(outBuf);
			String rc = prefix.returnCode.getContent().trim();
			// A blank return code means 0; a non-numeric one throws and ends up as 99.
			retcode = rc.isEmpty() ? 0 : Integer.parseInt(rc);
			message = prefix.fehlermeldung.getContent().trim();
			status = prefix.status.getContent().toCharArray();
			// The response record is read only when bytes remain after the prefix, so a reply
			// holding just the prefix leaves resp unchanged.
			if (resp != null && outBuf.position < outBuf.len)
				resp.liesDich(outBuf);
			// Blättern: die nächste Anfrage mit derselben Nachricht setzt hinter der Antwort fort
			if (retcode == 0 && req instanceof B3MessageQryRequest && resp instanceof B3MessageQryResponse)
				((B3MessageQryRequest) req).token.copyFrom(((B3MessageQryResponse) resp).token);
		} catch (Exception e) {
			// Failures in compression, transport or parsing all land here; status keeps its
			// previous value, and the message comes from the cause returned by B2Utils.getCause,
			// or its toString when it has no message.
			B2Protocol.getInstance().error(e);
			Throwable cause = B2Utils.getCause(e);
			retcode = RC_KOMMUNIKATIONSFEHLER;
			message = cause.getMessage() != null ? cause.getMessage() : cause.toString();
		}
		// Listeners are notified after success and failure alike, with the final return code.
		if (req instanceof B3AbstractMessage)
			((B3AbstractMessage) req).fireMessageProcessed(tac, opc, resp, retcode);
		return retcode;
	}

	public int getRetcode() {
		return retcode;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Cache-Status der letzten Antwort (2 Zeichen); ändert er sich, sind die Caches veraltet.
	 */
	public char[] getStatus() {
		return status;
	}

	public void close() {
		client.close();
	}

	/**
	 * TCP-Verbindung zu einem Nachrichtenserver: Anfrage und Antwort tragen ihre Länge als 5- bzw.
	 * 10-stellige Zahl vor den Daten.
	 */
	private static class IpLenClient implements B2ConnectionClient {

		private final String host;
		private final int port;
		private final int lenDigits;
		private final int timeoutSeconds;
		private Socket socket;

		IpLenClient(String address, int lenDigits, int timeoutSeconds) {
			// The address is split at the last colon, so "srv:4711" gives host srv and port 4711;
			// an address without a colon or starting with one is rejected.
			if (address == null || address.lastIndexOf(':') < 1)
				throw new IllegalArgumentException("Ip-Adresse (host:port) fehlt: " + address);
			int idx = address.lastIndexOf(':');
			this.host = address.substring(0, idx).trim();
			this.port = Integer.parseInt(address.substring(idx + 1).trim());
			this.lenDigits = lenDigits;
			this.timeoutSeconds = timeoutSeconds;
		}

		@Override
		public synchronized B2ByteBuffer converse(B2ByteBuffer request) throws IOException {
			// The socket is opened lazily and reused; synchronization keeps one request and its
			// reply from interleaving with another.
			if (socket == null || socket.isClosed()) {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
				socket.setSoTimeout(timeoutSeconds * 1000);
			}
			try {
				// Example with 5 digits: 1234 bytes go out as "01234" followed by the data, while
				// 123456 bytes do not fit and raise an IOException.
				String len = String.valueOf(request.len);
				if (len.length() > lenDigits)
					throw new IOException("Nachricht zu lang für IpLen" + lenDigits + ": " + request.len + " Bytes.");
				while (len.length() < lenDigits)
					len = "0" + len;
				OutputStream os = socket.getOutputStream();
				os.write(len.getBytes(StandardCharsets.US_ASCII));
				os.write(request.buf, 0, request.len);
				os.flush();
				InputStream is = socket.getInputStream();
				DataInputStream in = new DataInputStream(is);
				// readFully blocks until all length digits, and then exactly n payload bytes, have
				// arrived, or it throws on end of stream or timeout.
				byte[] lenBytes = new byte[lenDigits];
				in.readFully(lenBytes);
				int n = Integer.parseInt(new String(lenBytes, StandardCharsets.US_ASCII).trim());
				B2ByteBuffer response = new B2ByteBuffer(n);
				in.readFully(response.buf, 0, n);
				response.len = n;
				return response;
			} catch (IOException | RuntimeException e) {
				// Closing on any error drops a stream that may be out of step; close sets socket
				// to null, so the next call reconnects.
				close();
				throw e;
			}
		}

		@Override
		public synchronized void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					B2Protocol.getInstance().error(e);
				}
				socket = null;
			}
		}
	}
}
