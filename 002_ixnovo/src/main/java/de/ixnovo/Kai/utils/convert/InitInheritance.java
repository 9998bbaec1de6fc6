/*
 * Sets extinherit on every mandanten row from the system property weakInherit. The exact text
 * "true", or an unset property, gives 0; anything else gives 1.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Initialise inheritance strategy of the clients
 *
 */
public class InitInheritance {

    public static void execute(AbstractSql sql) throws Exception {

        try {
            try {
                sql.executeUpdate("update mandanten set extinherit=?",
                        new Object[] { System.getProperty("weakInherit", "true").equals("true") ? 0 : 1});
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw e;
            }
        } catch (SecurityException e2) {
            B2Protocol.protocol(200, e2.getMessage());
        }
        
    }
    
}
