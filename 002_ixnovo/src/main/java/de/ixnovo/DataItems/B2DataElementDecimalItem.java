/*
 * Decimal field that exposes the base class's unscaled long as a BigDecimal. Every setter goes
 * through setDecimal, so values are rounded half-up to the field's scale; for example, 1.235 with
 * scale 2 is stored as 124.
 */
package de.ixnovo.DataItems;

import java.math.BigDecimal;

/**
 * Dezimalzahl mit len Vorkomma- und scale Nachkommastellen.
 */
public class B2DataElementDecimalItem extends B2DataElementNumericItem {

	private static final long serialVersionUID = 1L;

	public B2DataElementDecimalItem(int len, int scale, int sign) {
		this(len, scale, sign, false, false, false);
	}

	public B2DataElementDecimalItem(int len, int scale, int sign, boolean thousandSeparator, boolean leadingZeroes) {
		this(len, scale, sign, thousandSeparator, leadingZeroes, false);
	}

	public B2DataElementDecimalItem(int len, int scale, int sign, boolean thousandSeparator, boolean leadingZeroes, boolean blankWhenZero) {
		super(len, scale, sign, thousandSeparator, leadingZeroes, blankWhenZero);
	}

	public BigDecimal getContent() {
		return getDecimal();
	}

	public void setContent(BigDecimal content) {
		setDecimal(content);
	}

	/**
	 * The long first becomes a BigDecimal of scale 0 and is then rescaled, so 7 with scale 2 is
	 * held as 700.
	 */
	public void setContent(long content) {
		setDecimal(BigDecimal.valueOf(content));
	}
}
