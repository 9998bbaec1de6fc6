/*
 * Whole-number field on the numeric base with scale fixed at 0, so the unscaled long is the value
 * itself. getContent narrows it to an int, and getDbValue passes that Integer instead of a
 * BigDecimal.
 */
package de.ixnovo.DataItems;

/**
 * Ganzzahlfeld mit len Stellen.
 */
public class B2DataElementIntegerItem extends B2DataElementNumericItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementIntegerItem(int len) {
		this(len, 0, false, false, false);
	}

	public B2DataElementIntegerItem(int len, int sign, boolean thousandSeparator, boolean leadingZeroes) {
		this(len, sign, thousandSeparator, leadingZeroes, false);
	}

	public B2DataElementIntegerItem(int len, int sign, boolean thousandSeparator, boolean leadingZeroes, boolean blankWhenZero) {
		super(len, 0, sign, thousandSeparator, leadingZeroes, blankWhenZero);
	}

	public int getContent() {
		// Values outside the int range keep only their low 32 bits in this cast.
		return (int) unscaled;
	}

	public void setContent(int content) {
		unscaled = content;
	}

	@Override
	Object getDbValue() {
		return getContent();
	}
}
