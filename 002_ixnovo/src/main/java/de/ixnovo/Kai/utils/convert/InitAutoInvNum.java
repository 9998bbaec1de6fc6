/*
 * Sets autoinvnum on every mandanten row from the system property createWithoutNum. The exact text
 * "true", or an unset property, gives 1; anything else gives 0.
 */
package de.ixnovo.Kai.utils.convert;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.halloServer.AbstractSql;

/**
 * Initialise strategy how to handle inventory numbers
 *
 */
public class InitAutoInvNum {

    public static void execute(AbstractSql sql) throws Exception {

        try {
            try {
                sql.executeUpdate("update mandanten set autoinvnum=?",
                        new Object[] { System.getProperty("createWithoutNum", "true").equals("true") ? 1 : 0});
            } catch (Exception e) {
                B2Protocol.getInstance().error(e);
                throw e;
            }
        } catch (SecurityException e2) {
            B2Protocol.protocol(200, e2.getMessage());
        }
        
    }
    
}
