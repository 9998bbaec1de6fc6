/*
 * Reads the licence from the first btfsystem row, base64-decodes it and decrypts it into trimmed
 * UTF-8 text, then closes the result set. The database is not changed; SQL and parse errors are
 * logged and rethrown.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.halloServer.AbstractSql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

public class ConvertLizenz3 {

    public static void execute(AbstractSql sql) throws Exception {
        try {
            String enclic = null;
            String lic = null;
            // A missing row or a null column leaves lic null and skips decryption.
            ResultSet rs = sql.executeQuery("select lizenz from btfsystem", null);
            try {
                if (rs.next()) {
                    enclic = rs.getString(1);
                    if (enclic != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] b = B2Base64.base64ToByteArray(enclic);
                        B2Utils.decryptStream(new ByteArrayInputStream(b), bos);
                        lic = bos.toString(StandardCharsets.UTF_8.name()).trim();
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when decoding or decryption throws.
                sql.close(rs);
            }

        } catch (SQLException | ParseException e) {
            B2Protocol.getInstance().printError(e);
            throw e;
        }
    }
}
