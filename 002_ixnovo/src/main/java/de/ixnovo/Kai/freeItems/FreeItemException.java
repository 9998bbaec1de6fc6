package de.ixnovo.Kai.freeItems;

/**
 * Carries the free item so that getMessage can prefix its identity.
 */
public class FreeItemException extends Exception {

    private FreeItem fi;

    public FreeItemException(FreeItem fi, Throwable t) {
        super(t.getMessage());
        this.fi = fi;
    }

    public FreeItemException(FreeItem fi, String message) {
        super(message);
        this.fi = fi;
    }

    public FreeItem getFreeItem() {
        return fi;
    }

    /**
     * Builds "BucKr-Haupttyp-Untertyp-Name: message", leaving out blank parts; a BucKr of "?" is
     * left out too.
     */
    public String getMessage() {
        StringBuffer sb = new StringBuffer();

        if (!(fi.getBucKr().trim().length() == 0 || fi.getBucKr().trim().equals("?"))) {
            sb.append(fi.getBucKr().trim()).append("-");
        }
        if (fi.getHaupttyp().trim().length() > 0) {
            sb.append(fi.getHaupttyp().trim()).append("-");
        }
        if (fi.getUntertyp().trim().length() > 0) {
            sb.append(fi.getUntertyp().trim()).append("-");
        }
        if (fi.getName().trim().length() == 0) {
            sb.append(super.getMessage());
        } else {
            sb.append(fi.getName()).append(": ").append(super.getMessage());
        }

        return sb.toString();
    }
}
