/*
 * Checked exception that carries the FreeItem it concerns, so getMessage can prefix the message
 * with the field's key parts and name.
 */
package de.ixnovo.Kai.freeItems;

public class FreeItemException extends Exception {

    private FreeItem fi;

    /**
     * Only the cause's message is kept; the cause itself is not attached.
     */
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
     * Builds, e.g. for bucKr "01", haupttyp "PC", empty untertyp and name "X", the text "01-PC-X:
     * " followed by the message; a bucKr of "?" is left out like a blank one.
     */
    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        // Formelfelder zur Pruefung (Etiketten, Rubriken) haben keinen Buchungskreis und keine Typen
        String bucKr = java.util.Objects.toString(fi.getBucKr(), ""), haupttyp = java.util.Objects.toString(fi.getHaupttyp(), ""), untertyp = java.util.Objects.toString(fi.getUntertyp(), "");

        if (!(bucKr.trim().length() == 0 || bucKr.trim().equals("?"))) {
            sb.append(bucKr.trim()).append("-");
        }
        if (haupttyp.trim().length() > 0) {
            sb.append(haupttyp.trim()).append("-");
        }
        if (untertyp.trim().length() > 0) {
            sb.append(untertyp.trim()).append("-");
        }
        if (fi.getName().trim().length() == 0) {
            sb.append(super.getMessage());
        } else {
            sb.append(fi.getName()).append(": ").append(super.getMessage());
        }

        return sb.toString();
    }
}
