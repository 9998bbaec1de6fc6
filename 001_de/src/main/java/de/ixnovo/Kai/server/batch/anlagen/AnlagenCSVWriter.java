package de.ixnovo.Kai.server.batch.anlagen;

import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.DataItems.B2DataElementNumericItem;
import de.ixnovo.Exceptions.ServiceException;
import de.ixnovo.Kai.XML;
import de.ixnovo.Kai.freeItems.AnlTabField;
import de.ixnovo.Kai.freeItems.FreeItemException;
import de.ixnovo.Kai.pojo.AnlTab;
import de.ixnovo.Kai.pojo.AnlTabFeldDef;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Connection;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.batch.CSVWriter;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.annotation.AfterStep;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;

/**
 * Collects grouped asset rows during the step and writes export lines only in afterStep, so the
 * results and booking ids live in memory until the step ends.
 */
public class AnlagenCSVWriter extends CSVWriter<Map<String, Object>> implements StepExecutionListener {
    private final ServiceProvider serviceProvider;
    private final User user;
    private final Buchungskreis buckr;
    private final String exportKoppelNummerFieldName;
    private final Map<String, AnlTabField> atfMap;
    private final Map<String, AnlTabFeldDef> atfDefMap;
    private String headerString;
    private Method methodGetExportString;
    private final String applid;
    private final Map<String, Map<String, AnlTabField>> resultMap;
    private final Map<String, List<Long>> zuoMap;
    private final List<String> emptyAtfList;
    private final String batchNum;

    /**
     * Constructor
     *
     * @param name            name of jobexecutioncontext
     * @param serviceProvider connetion to data world
     * @param user            the user to log in other services
     * @param buckr           buckr
     * @param applmode        Export or Dialog
     * @param tempFileName    the filename of export file
     * @throws ServiceException on any errors
     */
    public AnlagenCSVWriter(String name, ServiceProvider serviceProvider, User user, Buchungskreis buckr,
                            String applmode, String tempFileName) throws ServiceException {
        super(name, tempFileName);

        this.serviceProvider = serviceProvider;
        this.user = user;
        this.buckr = buckr;

        // Load connection settings
        Connection con = serviceProvider.getConnectionService().getConnection(user, buckr, buckr.getConname());

        // read properties
        Properties properties = new Properties();
        if (con.getConfigparams() != null) {
            try {
                properties.load(new StringReader(B2Utils.decompress(con.getConfigparams())));
            } catch (IOException e) {
                throw new ServiceException(e);
            }
        }
        // A configured exportKoppelnummerFeld property overrides the field marked isKoppelNummer
        // in the application XML; afterStep reads this field from every result, so it must be
        // present in atfMap.
        exportKoppelNummerFieldName = properties.getProperty("exportKoppelnummerFeld",
                XML.getValueFromDocument(con.getApplid(), applmode, "//feld[@isKoppelNummer='X']", "./@name"));

        // read structure of anlagen
        AnlTab anlTab = null;
        if ("Export".equals(applmode)) {
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getExporttab());
        } else if ("Dialog".equals(applmode)) {
            anlTab = serviceProvider.getAnlagenTableauService().getAnlTab(user, buckr, buckr.getDialogtab());
        } else {
            throw new ServiceException(applmode + "-Tableau erforderlich.");
        }
        try {
            // The application class is resolved by name from the tableau applid; a missing class
            // aborts construction, while missing methods only disable the header or the export.
            Class<?> cl = Class.forName("de.ixnovo." + anlTab.getApplid() + ".Application");
            try {
                methodGetExportString = cl.getMethod("getExportString", int.class, Map.class, String.class);
            } catch (NoSuchMethodException e) {
                // With no getExportString method, write collects nothing and no lines or bookings
                // are produced.
                methodGetExportString = null;
            }
            try {
                Method methodGetExportHeaderString = cl.getMethod("getExportHeaderString");
                // Static call with no arguments; any failure here just means no header line is
                // written.
                headerString = (String) methodGetExportHeaderString.invoke(null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                headerString = null;
            }
        } catch (ClassNotFoundException e) {
            throw new ServiceException(e);
        }

        // read the whole field list
        List<AnlTabFeldDef> atfList = serviceProvider.getAnlagenTableauService().getAnlTabFeldDefs(user, buckr, anlTab, "//feld[@isPKey='X'] | //feld[@isData='X']", true);
        // Sorted by field name; duplicate field names keep the first definition.
        atfMap = atfList.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                v -> {
                    try {
                        return new AnlTabField(v);
                    } catch (FreeItemException e) {
                        throw new RuntimeException(e);
                    }
                },
                (k1, k2) -> k1,
                TreeMap::new));
        atfDefMap = atfList.stream().collect(Collectors.toMap(
                AnlTabFeldDef::getFieldname,
                v -> v,
                (k1, k2) -> k1,
                TreeMap::new));

        applid = con.getApplid();
        resultMap = new LinkedHashMap<>();
        zuoMap = new LinkedHashMap<>();
        emptyAtfList = new ArrayList<>();

        // Batchnumber for ZUOBU
        batchNum = B2Convert.fill("" + anlTab.getApplmode().name().charAt(0) + System.currentTimeMillis(), 18).trim();
    }

    @Override
    public void open(ExecutionContext executionContext) throws ItemStreamException {
        super.open(executionContext);
        // The header goes out right after the stream opens, so it stays ahead of every line
        // written in afterStep.
        if (headerString != null) {
            try {
                writeLine(headerString);
            } catch (Exception e) {
                throw new ItemStreamException(e);
            }
        }
    }

    /**
     * Collects the item values per asset group; the export lines are written after the step
     * by the export string method of the application obj.
     *
     * @param item the {@link Map} of item values
     */
    @Override
    public void write(Map<String, Object> item, Throwable error) throws Exception {
        // Every item is dropped when the application has no export method.
        if (methodGetExportString != null) {
            String anlGroup = "";

            // create resultmap for this item
            Map<String, AnlTabField> result = new TreeMap<>();
            for (Map.Entry<String, AnlTabFeldDef> def : atfDefMap.entrySet()) {
                result.put(def.getKey(), new AnlTabField(def.getValue()));
            }
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                // A0001 is skipped and A0002 carries the asset group key; neither becomes a field
                // of the result.
                if (entry.getKey().equals("A0001"))
                    continue;
                if (entry.getKey().equals("A0002")) {
                    anlGroup = entry.getValue().toString();
                    continue;
                }
                if (entry.getValue() instanceof AnlTabField) {
                    result.put(entry.getKey(), (AnlTabField) entry.getValue());
                } else {
                    AnlTabField atf = result.get(entry.getKey());
                    if (atf != null) {
                        // Plain values only fill fields already known from atfMap; unknown keys
                        // are ignored. A null value throws here.
                        atf.setStringValue(entry.getValue().toString());
                    }
                }
            }

            // Ungrouped items each get their own key, e.g. "0__NOGROUP", "1__NOGROUP", taken from
            // the running map size so they never merge.
            if (anlGroup.isEmpty()) {
                // no anlgroup. that's easy
                Long id = (Long) item.get("invid");
                if (id != null) {
                    // Must use the same key as the resultMap put below, so it has to run before
                    // that put grows the size.
                    zuoMap.put(resultMap.size() + "__NOGROUP", List.of(id));
                }
                // put this result up for exportstring creation in this tasklet step
                resultMap.put(resultMap.size() + "__NOGROUP", result);
            } else {
                // get map for this A0002 (anlgroup) if any for comparison
                Map<String, AnlTabField> oldResult = resultMap.get(anlGroup);
                if (oldResult == null) {
                    // no other anlgroup v-datasets, so put this result up for exportstring creation in this tasklet step
                    resultMap.put(anlGroup, result);
                } else {
                    // someone is there, so compare it
                    for (Map.Entry<String, AnlTabField> entry : result.entrySet()) {
                        // Fields already found to conflict stay blank for all later rows of the group.
                        if (emptyAtfList.contains(anlGroup + '\u0000' + entry.getKey()))
                            continue;
                        // This assumes every field of the new result also exists in the first
                        // result of the group; otherwise oldAtf is null.
                        AnlTabField oldAtf = oldResult.get(entry.getKey());
                        if (oldAtf.isEmpty()) {
                            // old is empty, so use new value
                            oldAtf.setStringValue(entry.getValue().toString());
                        } else {
                            // Additive numeric fields are summed as unscaled values, e.g. 1050 +
                            // 250 = 1300.
                            if (oldAtf.getDataItem() instanceof B2DataElementNumericItem oldItem
                                    && entry.getValue().getDataItem() instanceof B2DataElementNumericItem newItem
                                    && oldAtf.isAdditiv()) {
                                // additive numbers
                                oldItem.setContentUnscaled(oldItem.getContentUnscaled() + newItem.getContentUnscaled());
                            } else if (!oldAtf.toString().equals(entry.getValue().toString())) {
                                // Differing non-additive values leave the group field blank. The
                                // key is remembered, so a later row cannot fill it again through
                                // the isEmpty branch.
                                oldAtf.setStringValue("");
                                emptyAtfList.add(anlGroup + '\u0000' + entry.getKey());
                            }
                        }
                    }
                }
                // save invid for later finishing
                Long id = (Long) item.get("invid");
                if (id != null) {
                    // All invids of a group collect under the group key, so they are booked
                    // together with the group's single Koppelnummer.
                    List<Long> invIdList = zuoMap.computeIfAbsent(anlGroup, k -> new ArrayList<>());
                    invIdList.add(id);
                }
            }
        }
    }

    @Override
    @AfterStep
    public ExitStatus afterStep(@NonNull StepExecution stepExecution) {
        try {
            Mandant mandant = serviceProvider.getMandantenService().getMandant(user, buckr.getMandant());
            for (Map.Entry<String, Map<String, AnlTabField>> entry : resultMap.entrySet()) {
                // create export strings from application
                String[] exportString = (String[]) methodGetExportString.invoke(null, 1, entry.getValue(), exportKoppelNummerFieldName);
                for (String s : exportString) {
                    writeLine(s);
                }
                // mark as exported
                List<Long> invIdList = zuoMap.get(entry.getKey());
                if (invIdList != null && !invIdList.isEmpty()) {
                    // Booking happens after that group's lines are written. A failure stops later
                    // groups, but earlier ones stay booked.
                    serviceProvider.getInventarService().setAnlbuZuo(user, mandant, false, applid, null, invIdList, entry.getValue().get(exportKoppelNummerFieldName).getStringValue(), batchNum);
                }
            }
            // Cleared only on success; after a failure the collected state stays and the step
            // reports FAILED.
            resultMap.clear();
            zuoMap.clear();
            emptyAtfList.clear();
        } catch (Exception e) {
            return ExitStatus.FAILED.addExitDescription(B2Protocol.getInstance().error(e));
        }
        return ExitStatus.COMPLETED;
    }
}
