/*
 * Holds one named attribute whose value can either be replaced outright or built up as a running
 * sum. Summing accepts only Integer or BigDecimal. Every later value must have exactly the same
 * class as the first value stored, and a mismatch raises a RuntimeException.
 */
package de.ixnovo.Kai.print2.inventare;

import java.math.BigDecimal;

public class GroupAttrWrapper {
	private final String name;
	private Object value;
	
	public GroupAttrWrapper(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getAttr() {
		return value;
	}

	public void setAttr(Object attr) {
		this.value = attr;
	}

	/**
	 * The first call, while value is still null, simply stores the argument. For example, adding
	 * Integer 2 and then Integer 3 yields 5. A null argument fails the Number check, and building
	 * that message then calls getClass() on it.
	 */
	public void addToAttr(Object value) {
		if(!(value instanceof Number))
			throw new RuntimeException("GroupAttrWrapper.addToAttr(): Parameter vom Typ " + value.getClass().getSimpleName() + " ist nicht numerisch.");
		if(this.value == null)
			this.value = value;
		else {
			if(value.getClass() != this.value.getClass())
				throw new RuntimeException("GroupAttrWrapper.addToAttr(): Parameter vom Typ " + value.getClass().getSimpleName() + " nicht kompatibel.");
			// Other Number types such as Long or Double pass both checks above but reach the final
			// else and are rejected.
			if(value instanceof Integer)
				this.value = ((Integer)this.value) + ((Integer)value);
			else if(value instanceof BigDecimal)
				this.value = ((BigDecimal)this.value).add((BigDecimal)value);
			else
				throw new RuntimeException("GroupAttrWrapper.addToAttr(): Parameter vom Typ " + value.getClass().getSimpleName() + " ungültig.");
		}
	}

	@Override
	public String toString() {
		return "GroupAttrWrapper [name=" + name + ", value=" + value + "]";
	}

	
}
