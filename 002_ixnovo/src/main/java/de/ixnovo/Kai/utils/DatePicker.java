package de.ixnovo.Kai.utils;

import java.awt.KeyboardFocusManager;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;


/**
 * Datumsauswahl in einem kleinen Dialog.
 */
public class DatePicker {

    private DatePicker() {
    }

    /**
     * Fragt ein Datum ab (Vorgabe: heute).
     * @return das Datum als "dd.MM.yyyy" oder null, wenn der Dialog abgebrochen wurde
     */
    public static String datePickerDialog() {
        // There is no minimum or maximum date, and the spinner steps one day at a time.
        JSpinner spinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, java.util.Calendar.DAY_OF_MONTH));
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd.MM.yyyy"));
        // The dialog is parented to the active window. With no active window, JOptionPane uses its
        // default frame.
        int rc = JOptionPane.showConfirmDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), spinner, "Datum auswählen",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (rc != JOptionPane.OK_OPTION)
            return null;
        // This uses the same pattern as the editor, so the returned text matches what was shown.
        return new SimpleDateFormat("dd.MM.yyyy").format((Date) spinner.getValue());
    }
}
