/*
 * Renders User items with the user id as key and the user's name as display text; isKeyVisible
 * returns true.
 */
package de.ixnovo.Kai.client.gui.renderer;

import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.renderer.BAbstractListCellRenderer;

public class UserRenderer extends BAbstractListCellRenderer<User> {

    public UserRenderer() {
        super();
    }

    @Override
    public String getKey(User value) {
        return value.getUserid();
    }

    @Override
    public String getValue(User value) {
        return value.getName();
    }

    public boolean isKeyVisible() {
        return true;
    }
}
