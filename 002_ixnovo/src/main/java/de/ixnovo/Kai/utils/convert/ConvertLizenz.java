package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.sql.ResultSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Leaves btfsystem with one row and re-encrypts every mandant's featurecode with bit 20 set.
 */
public class ConvertLizenz {
	private static final String HASH_ALG = "SHA1";
	private static final String ENC_ALG = "TripleDES";
	private static final int BUFSIZE = 8192;

	public static void execute(AbstractSql sql) throws Exception {
		String dbversion=null;
		String systemid=null;
		try (ResultSet rs = sql.executeQuery("select dbversion, systemid from btfsystem", null)) {
			// Only the first btfsystem row is read.
			if(rs.next()) {
				dbversion = rs.getString(1);
				systemid = rs.getString(2);
			}
		}
		// If either value is null, nothing is changed.
		if(dbversion!=null && systemid!=null) {
			// Delete plus insert leaves exactly one row, carrying the first row's values.
			sql.executeUpdate("delete from btfsystem", null);
			sql.executeUpdate("insert into btfsystem (dbversion,systemid) values(?,?)", new Object[] {dbversion, systemid});
			
			// haushalt of four spaces selects the mandant-level rows.
			try (ResultSet rsMandant = sql.executeQuery("select mandant, featurecode from mandanten where haushalt='    '", null)) {
				while(rsMandant.next()) {
					String featureCode = rsMandant.getString(2);
					Long module = 0l;
					String mandant = rsMandant.getString(1);
					String cryptMandant = mandant;
					if(featureCode!=null && !featureCode.trim().isEmpty()) {
						// First tries the mandant name, then three spaces, as the mandant part.
						// Whichever succeeds is kept in cryptMandant, so the new code is bound to
						// the same text.
						try {
							module = decryptModule(systemid, cryptMandant, featureCode);
						} catch(Exception e) {
							try {
								cryptMandant = "   ";
								module = decryptModule(systemid, cryptMandant, featureCode);
							} catch(Exception e2) {
								// If both attempts fail, module stays 0 and cryptMandant is three
								// spaces. The new code then holds only bit 20.
								B2Protocol.protocol(0, "ConvertLizenz ["+mandant+"]: "+e2.getMessage());
							}
						}
					}
					try {
						// 2^20 = 1048576 = 0x100000. OR keeps all other module bits.
						module |= Double.valueOf(Math.pow(2, 20)).longValue();
						featureCode = cryptModule(systemid, cryptMandant, module);
						sql.executeUpdate("update mandanten set featurecode=? where mandant=? and haushalt='    '", new Object[] {featureCode, mandant});
					} catch(Exception e) {
						B2Protocol.protocol(0, "ConvertLizenz ["+mandant+"]: "+e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * The key phrase is itself the encrypted hex of "systemId-mandant", so the key depends on both
	 * values.
	 */
	private static String cryptModule(String systemId, String mandant, Long module) throws Exception {
		systemId = systemId.trim();
		String keyPhrase = cryptLizenzAnfrage(systemId, mandant);
		// Plaintext is "systemId-mandant-hexmodule", for example "...-100000" for bit 20 alone.
		// decryptModule splits on "-" and needs exactly three parts, so a systemId or mandant
		// containing "-" cannot round-trip.
		String text = systemId+"-"+mandant+"-"+Long.toHexString(module);
		return crypt(text, keyPhrase);
	}
	
	private static Long decryptModule(String systemId, String mandant, String text) throws Exception {
		systemId = systemId.trim();
		String keyPhrase = cryptLizenzAnfrage(systemId, mandant);
		//  Encryption and decryption keys must be equal.
		String[] werte = decrypt(text, keyPhrase).split("\\-");
		if (werte.length != 3) {
			throw new Exception("Lizenzdaten sind ung\u00fcltig.");
		} else {
			// systemId is trimmed before comparing; mandant is compared as given, including
			// spaces.
			if (werte[0].compareTo(systemId) != 0) {
				throw new Exception("Lizenzdaten sind ung\u00fcltig.");
			} else if (werte[1].compareTo(mandant) != 0) {
				throw new Exception("Lizenzdaten sind ung\u00fcltig.");
			} else {
				try {
					return Long.parseLong(werte[2], 16);
				} catch (Exception e) {
					throw new Exception("Lizenzdaten sind ung\u00fcltig.");
				}
			}
		}
	}

    private static String cryptLizenzAnfrage(String systemId, String mandant) throws Exception {
		return crypt(systemId+"-"+mandant, "KEY_PHRASE_PLACEHOLDER");
    }

    private static String crypt(String text, String keyPhrase) throws Exception {
		Cipher cipher = initCipher(true, keyPhrase);
		
		ByteArrayOutputStream fos=new ByteArrayOutputStream();
		try {
			CipherOutputStream cipherStream = new CipherOutputStream(fos, cipher);
			try {
				byte[] buffer = new byte[BUFSIZE];
				InputStream srcStream = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
				try {
					int len;
					while ((len = srcStream.read(buffer)) != -1)
						cipherStream.write(buffer, 0, len);
				} finally {
					srcStream.close();
				}

				cipherStream.flush();
				fos.flush();

			} finally {
				cipherStream.close();
			}
		} finally {
			fos.close();
		}
		
		// und nun eine HEX-Codierung
		StringBuffer result = new StringBuffer();
		// Each byte becomes two lowercase hex digits plus a space, for example 0x08, 0xAB gives
		// "08 ab ". decrypt trims and splits on single spaces.
		byte[] bytes = fos.toByteArray();
		for(Byte b : bytes) {
			String value = Integer.toHexString(0xFF & b); // z.B. für Wert 08 wird 8 nicht 08 zurückgegeben
			if(value.length() < 2) {
				result.append("0");
			}
			result.append(value+" ");
		}
		return result.toString();
    }
	
    
    private static String decrypt(String text, String keyPhrase) throws Exception {
    	try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
    		String[] values = text.trim().split(" ");
    		for(String actValue : values) {
    			// Values up to ff wrap to signed bytes. An empty token from doubled spaces throws
    			// NumberFormatException.
    			byte b = Integer.decode("0X"+actValue).byteValue();
    			baos.write(b);
    		}
    		baos.flush();
    		
	        Cipher cipher = initCipher(false, keyPhrase); //Cipher.DECRYPT_MODE
	
	        try (ByteArrayOutputStream dstStream = new ByteArrayOutputStream();) {
				CipherInputStream cipherStream = new CipherInputStream(new ByteArrayInputStream(baos.toByteArray()), cipher);
				try {
					byte[] buffer = new byte[BUFSIZE];
		
					int len;
					while ((len = cipherStream.read(buffer)) != -1)
						dstStream.write(buffer, 0, len);
		
					dstStream.flush();
		
	                return new String(dstStream.toByteArray(), StandardCharsets.UTF_8);
				} finally {
	        		cipherStream.close();
				}
	        }
    	} catch(Exception e) {
    		// Any failure, including bad padding, becomes the same message with the cause
    		// attached.
    		throw new Exception("Lizenzdaten sind ung\u00fcltig.", e);
    	}
    }
    
    /**
	 * Init a DESede cipher using a key derived from the specified key phrase.
	 * 
	 * @param encryptMode Init the cipher for encryption or decryption
	 * @param keyPhrase Key phrase for the key
	 * 
	 * @return The initialised cipher
	 * 
	 * @throws IOException Problems initialising cipher
	 * @throws GeneralSecurityException Problems initialising cipher
	 */
	protected static final Cipher initCipher(boolean encryptMode, String keyPhrase) throws IOException, GeneralSecurityException {
		byte[] rawKey = initSymmetricKey(encryptMode, keyPhrase);

		// Convert the raw key material into a SecretKey
		Key key = new SecretKeySpec(new DESedeKeySpec(rawKey).getKey(), ENC_ALG);

		// Initialise the Cipher object
		Cipher cipher = Cipher.getInstance(ENC_ALG);
		if (encryptMode)
			cipher.init(Cipher.ENCRYPT_MODE, key);
		else
			cipher.init(Cipher.DECRYPT_MODE, key);

		return cipher;
	}
	
	/**
	 * The SHA1 hash is only 20 bytes long and the key needs 24 bytes.
	 * 
	 * This function uses the first 16 bytes of the 20 byte SHA1 hash and repeats
	 * the first 8 bytes to make up the 24 needed bytes.
	 * 
	 * @param encryptMode Key for encryption or decryption
	 * @param keyPhrase Key phrase to derive the key from
	 * 
	 * @return raw byte key
	 * 
	 * @throws IOException Problems initialising cipher
	 * @throws GeneralSecurityException Problems initialising cipher
	 */
	protected static byte[] initSymmetricKey(boolean encryptMode, String keyPhrase) throws IOException, GeneralSecurityException {
		MessageDigest md = MessageDigest.getInstance(HASH_ALG);
		// getBytes() uses the platform default charset. SHA-1 gives 20 bytes, of which only the
		// first 16 are used.
		byte[] digest = md.digest(keyPhrase.getBytes());

		byte[] rawKey = new byte[24];
		// First 8 bytes of the SHA1
		System.arraycopy(digest, 0, rawKey, 0, 8);
		// Next 8 bytes of the SHA1, then the first 8 bytes again (padding)
		System.arraycopy(digest, 8, rawKey, 8, 8);
		// The third DES key equals the first.
		System.arraycopy(digest, 0, rawKey, 16, 8);

		return rawKey;
	}	
}
