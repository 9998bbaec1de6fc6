/*
 * Holds the state of the barcode label dialog in public fields that other code reads and writes
 * directly, and passes the shared DialogController and the name barcodes.xml to its base class.
 */
package de.ixnovo.Kai.client.barcodes;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.utils.comparator.DtaEtiLayComparator;
import de.ixnovo.Kai.utils.comparator.DtaEtiTypComparator;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ContextBarcodes extends B2XmlInternalFrameContext {

    public DtaMandant dtaMandant = null;
    public DtaEtiTyp  etiTyp = null;
    public DtaEtiLay  etiLay = null;
    /**
     * TreeSets ordered by their comparators keep label types and layouts sorted, and entries that
     * the comparator calls equal are stored only once.
     */
    public Set<DtaEtiTyp> etiTypList = new TreeSet<>(DtaEtiTypComparator.getInstance());
    public Set<DtaEtiLay> etiLayList = new TreeSet<>(DtaEtiLayComparator.getInstance());
    public Map<String, DtaInv> inventarCache = null;
    /**
     * Start column and start row both default to 1.
     */
    public Integer barCodeStartcol = 1;
    public Integer barCodeStartrow = 1;
    public List<String> barcodes;
    public String startNum;
    public int startCountCodes = -1;
    public DtaInvSKey01 invSKey01;
    public boolean mitKopien;
    public boolean gleicheBarcodeNummernAnzeigen = false;
    public boolean gleicheBarcodeNummern;
    public boolean standorteSortiert = false;
    public boolean standorteSeitenwechsel = false;
    public String stapelReq = null;
    public BarcodeModes barcodeMode;
    public boolean isStandortSortierungMoeglich = false;

    public ContextBarcodes() throws Exception {
        super(DialogController.getInstance(), "barcodes.xml");
    }

}
