/*
 * Records operations (transaction code, op code, client, booking area, user, return code, message)
 * as rows in the journal table, optionally with one journaldetail row per changed field. The add
 * overloads wrap the call in a JournalEntry and put it on a bounded queue; a background thread
 * started in the constructor takes entries in run and passes each to write. The public write
 * overload skips the queue and writes on the caller's thread. write turns old and new data into a
 * list of Diff records through getDiffs, inserts the header row, then inserts the detail rows
 * under the header's key. shutdown waits for the queue to drain and then interrupts the thread.
 */
package de.ixnovo.Kai;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.DataItems.B2DataElementItem;
import de.ixnovo.DataItems.B2DataItem;
import de.ixnovo.DataItems.B3AbstractDataGroupItem;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.pojo.Buchungskreis;
import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.halloServer.AbstractSql;
import de.ixnovo.spring.PojoHelper;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class JournalWorker implements Runnable {
    private final AbstractSql sql;
    private final LinkedBlockingQueue<JournalEntry> queue;
    private final Thread thread;

    public JournalWorker(AbstractSql sql) {
        this.sql = sql;
        // Capacity 1000; when the queue is full, add retries for about a second and then drops the
        // entry with a log message.
        queue = new LinkedBlockingQueue<>(1000);
        thread = new Thread(this);
        thread.start();
        // Minimum priority makes the scheduler favour other threads over journal writes.
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        B2Protocol.getInstance().startTimer(Level.INFO, "JournalWorker");
        try {
            // take blocks until an entry arrives, so the loop ends only through an interrupt,
            // normally sent by shutdown. A runtime exception escaping write would also end the
            // thread, and shutdown would then report the worker as dead.
            while (true) {
                write(queue.take());
            }
        } catch (InterruptedException e) {
            B2Protocol.getInstance().severe("JournalWorker interrupted.");
        } finally {
            B2Protocol.getInstance().stopTimer(Level.INFO, "JournalWorker");
        }
    }

    // Collects field differences, recursing into data groups; plain objects are compared via PojoHelper.
    private void getDiffs(List<Diff> diffList, Object oldObject, Object newObject) {
        // Either side being a B2DataItem selects this branch, so the other side must be a
        // B2DataItem or null for the casts to succeed.
        if (oldObject instanceof B2DataItem || newObject instanceof B2DataItem) {
            B2DataItem oldValue = (B2DataItem) oldObject;
            B2DataItem newValue = (B2DataItem) newObject;
            // Removal: a group recurses with null as the new side, so each non-empty element that
            // has a DB field name gives a Diff with a null new value. Elements without a DB field
            // name are skipped.
            if (oldValue != null && newValue == null) {

                if (oldValue instanceof B3AbstractDataGroupItem) {
                    B3AbstractDataGroupItem oldGrp = (B3AbstractDataGroupItem) oldValue;
                    for (String fieldName : oldGrp.fieldNames()) {
                        getDiffs(diffList, oldGrp.getItemByFieldName(fieldName), null);
                    }
                } else if (oldValue instanceof B2DataElementItem) {
                    if (((B2DataElementItem) oldValue).getDbFieldName() != null && !oldValue.isContentEmpty()) {
                        diffList.add(new Diff(oldValue.getFieldName(), oldValue.toString(), null));
                    }
                }

            } else if (oldValue == null && newValue != null) {

                if (newValue instanceof B3AbstractDataGroupItem) {
                    B3AbstractDataGroupItem newGrp = (B3AbstractDataGroupItem) newValue;
                    for (String fieldName : newGrp.fieldNames()) {
                        getDiffs(diffList, null, newGrp.getItemByFieldName(fieldName));
                    }
                } else if (newValue instanceof B2DataElementItem) {
                    if (((B2DataElementItem) newValue).getDbFieldName() != null && !newValue.isContentEmpty()) {
                        diffList.add(new Diff(newValue.getFieldName(), null, newValue.toString()));
                    }
                }

            } else if (oldValue != null && newValue != null && !oldValue.isContentEqual(newValue)) {

                if (oldValue instanceof B3AbstractDataGroupItem) {
                    B3AbstractDataGroupItem oldGrp = (B3AbstractDataGroupItem) oldValue;
                    B3AbstractDataGroupItem newGrp = (B3AbstractDataGroupItem) newValue;
                    for (String fieldName : oldGrp.fieldNames()) {
                        getDiffs(diffList, oldGrp.getItemByFieldName(fieldName), newGrp.getItemByFieldName(fieldName));
                    }
                } else if (oldValue instanceof B2DataElementItem) {
                    if (((B2DataElementItem) oldValue).getDbFieldName() != null && (!oldValue.isContentEmpty() || !newValue.isContentEmpty())) {
                        diffList.add(new Diff(oldValue.getFieldName(), oldValue.toString(), newValue.toString()));
                    }
                }

            }

        } else {
            // Each entry maps a field name to an array of the old value at index 0 and the new
            // value at index 1. A null map means there is nothing to record.
            Map<String, Object[]> diffMap = PojoHelper.getDiffs(oldObject, newObject);

            if (diffMap != null) {
                for (Map.Entry<String, Object[]> entry : diffMap.entrySet()) {
                    if (!entry.getKey().equalsIgnoreCase("id")) {
                        // For an existing old object every difference is kept. For a new object a
                        // field is kept only if its new value prints as non-empty: null becomes ""
                        // and is dropped, while 0 becomes "0" and is kept.
                        if ((oldObject != null) ||
                            (oldObject == null && !String.valueOf(Optional.ofNullable(entry.getValue()[1]).orElse("")).isEmpty())) {
                            diffList.add(new Diff(entry.getKey(),
                                    entry.getValue()[0] == null ? null : String.valueOf(entry.getValue()[0]),
                                    entry.getValue()[1] == null ? null : String.valueOf(entry.getValue()[1])));
                        }
                    }
                }
            }
        }
    }

    private void add(JournalEntry entry) {
        boolean offered = queue.offer(entry);
        int ntry = 0;
        // The first offer plus up to 99 retries 10 ms apart, about one second in all. An interrupt
        // during the sleep is logged and the retries go on.
        while (!offered && ++ntry < 100) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                B2Protocol.getInstance().error(e);
            }
            offered = queue.offer(entry);
        }
        if (!offered) {
            B2Protocol.getInstance().severe("Journal-Queue überfüllt: " + entry.toString());
        }
    }

    private void write(JournalEntry entry) {
        try {
            JournalDetail<?, ?> detail = entry.getDetail();
            // Without a detail, only a header row is written, with hasdetail set to false.
            if (detail != null) {
                List<Diff> diffList = new ArrayList<>();
                // When data is created or removed, the key's own fields are also recorded as
                // created or removed, so the detail rows identify the record.
                if (detail.getOldData() == null && detail.getNewData() instanceof B2DataItem) {
                    getDiffs(diffList, null, detail.getKey());

                } else if (detail.getOldData() instanceof B2DataItem && detail.getNewData() == null) {
                    getDiffs(diffList, detail.getKey(), null);
                }

                getDiffs(diffList, detail.getOldData(), detail.getNewData());
                // With a detail but no differences, nothing is written at all, not even the
                // header.
                if (diffList.size() > 0) {
                    // The header is inserted first because each detail row copies its primary key.
                    DtaJournal dtaJournal = writeToDB(entry, true);
                    writeToDB(dtaJournal, diffList);
                }
            } else {
                writeToDB(entry, false);
            }
        } catch (SQLException e) {
            // A failed insert is only logged, and the entry is lost.
            B2Protocol.getInstance().error(e);
        } catch (ParseException e) {
            B2Protocol.getInstance().error(e);
        }
    }

    private DtaJournal writeToDB(JournalEntry entry, boolean hasDetails) throws SQLException, ParseException {
        DtaJournal dtaJournal = new DtaJournal();
        // The timestamp, client and booking area together make up the journal row's primary key,
        // which the detail rows reuse.
        dtaJournal.pKey.zeitstempel.setContent("" + entry.getTimeStamp());
        dtaJournal.pKey.manHH.mandant.setContent(entry.getMandant());
        dtaJournal.pKey.manHH.haushalt.setContent(entry.getBuckr());
        dtaJournal.data.userid.setContent(entry.getUserid());
        dtaJournal.data.tac.setContent(entry.getTac());
        dtaJournal.data.opc.setContent(entry.getOpCode());
        dtaJournal.data.rc.setContent(entry.getReturnCode());
        dtaJournal.data.msg.setContent(entry.getMessageText());
        // Tells readers of the journal whether journaldetail rows belong to this entry.
        dtaJournal.data.hasdetail.setContent(hasDetails);

        sql.executeUpdate("insert into journal " + dtaJournal.getInsertString(), new Object[]{dtaJournal});
        return dtaJournal;
    }

    private void writeToDB(DtaJournal dtaJournal, List<Diff> diffList) throws SQLException, ParseException {
        int count = 0;
        for (Diff diff : diffList) {
            DtaJournalDetail dtaJournalDetail = new DtaJournalDetail();
            dtaJournalDetail.pKey.journalPKey.copyFrom(dtaJournal.pKey);
            // Numbers the detail rows 0, 1, 2 … in diffList order, which makes each detail key
            // unique under its header.
            dtaJournalDetail.pKey.lfdnr.setContent(count++);

            dtaJournalDetail.data.feldname.setContent(diff.getName());
            // A null side leaves that column at the content it was created with.
            if (diff.getOldValue() != null)
                dtaJournalDetail.data.alterwert.setContent(diff.getOldValue());
            if (diff.getNewValue() != null)
                dtaJournalDetail.data.neuerwert.setContent(diff.getNewValue());

            sql.executeUpdate("insert into journaldetail " + dtaJournalDetail.getInsertString(),
                    new Object[]{dtaJournalDetail});
        }
    }

    public void add(String tac, String opCode, String mandant, String userid, int returnCode, String messageText) {

        // Same as the next overload, with no booking area.
        add(tac, opCode, mandant, null, userid, returnCode, messageText);
    }

    public void add(String tac, String opCode, String mandant, String buckr, String userid, int returnCode, String messageText) {

        // Same as the full overload, with no key or data, so no detail rows are produced.
        add(tac, opCode, mandant, buckr, userid, null, null, null, returnCode, messageText);
    }

    public void add(String tac, String opCode, String mandant, String buckr, String userid, B3AbstractDataGroupItem key, B3AbstractDataGroupItem oldData, B3AbstractDataGroupItem newData, int returnCode, String messageText) {

        JournalDetail<B3AbstractDataGroupItem, B3AbstractDataGroupItem> journalDetail = null;
        // A detail is built only when a key is given; without one, oldData and newData are
        // ignored.
        if (key != null) {
            journalDetail = new JournalDetail<>(key, oldData, newData);
        }

        JournalEntry journalEntry = new JournalEntry(tac, opCode, mandant, buckr, userid, journalDetail, returnCode, messageText);

        add(journalEntry);
    }

    /**
     * Unlike add, this writes synchronously on the caller's thread, and stores rc as the return
     * code.
     */
    public void write(String tac, String opCode, Mandant mandant, Buchungskreis buckr, User user, Id oldData, Id newData, int rc, String messageText) {
        // The client name comes from the explicit Mandant, or else from the booking area. A User
        // as new data overrides it with that user's client. With only a user given, the user's
        // client is used, and an empty name becomes null.
        String mandantName = mandant != null ? mandant.getMandant() : (buckr != null ? buckr.getMandant() : null);
        String buckrName   = buckr != null ? buckr.getBuckr() : null;
        String userId = user != null ? user.getUserid() : null;
        if (newData instanceof User) {
            mandantName = ((User)newData).getMandant();
        } else if (mandant == null && buckr == null && user != null)
            mandantName = user.getMandant().isEmpty() ? null : user.getMandant();

        JournalDetail<?, ?> journalDetail = null;
        if (oldData != null || newData != null) {
            // newData also serves as the key, so getDiffs compares only the old and new objects
            // themselves.
            journalDetail = new JournalDetail<>(newData, oldData, newData);
        }
        JournalEntry journalEntry = new JournalEntry(tac, opCode, mandantName, buckrName, userId, journalDetail, rc, messageText);

        // This runs on the caller's thread, in parallel with the worker thread, and both use the
        // same sql object.
        write(journalEntry);
    }

    public void shutdown() {

        B2Protocol.getInstance().startTimer(Level.INFO, "JournalWorker Shutdown");

        try {
            if (thread.isAlive()) {
                int tries = 0;
                // Polls up to 99 times at 100 ms, about ten seconds. An empty queue means every
                // entry has been taken, not necessarily written.
                while (!queue.isEmpty() && ++tries < 100) {
                    Thread.sleep(100);
                }
                thread.interrupt();
            } else {
                B2Protocol.getInstance().severe("JournalWorker is dead.");
            }

        } catch (InterruptedException e) {
            B2Protocol.getInstance().error(e);
        } finally {
            B2Protocol.getInstance().stopTimer(Level.INFO, "JournalWorker Shutdown");
        }
    }

    /**
     * One changed field, stored as one journaldetail row. The old or new value is null when that
     * side is absent.
     */
    class Diff {
        private final String name;
        private final String oldValue;
        private final String newValue;

        protected Diff(String name, String oldValue, String newValue) {
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public String getName() {
            return name;
        }

        public String getOldValue() {
            return oldValue;
        }

        public String getNewValue() {
            return newValue;
        }
    }
}
