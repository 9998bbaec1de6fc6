package de.ixnovo.Kai;

/**
 * Klasse zum Weitertransport der blockierenden User-Id bei einer Sperre
 */
public class SperrUser {
    /**
     * The user id that holds the lock.
     */
    private final String userId;
    /**
     * Carried so the caller can tell a lock held by a global admin apart.
     */
    private final boolean isGlobalAdmin;

    public SperrUser(String userId, boolean isGlobalAdmin) {
        this.userId = userId;
        this.isGlobalAdmin = isGlobalAdmin;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGlobalAdmin() {
        return isGlobalAdmin;
    }
}
