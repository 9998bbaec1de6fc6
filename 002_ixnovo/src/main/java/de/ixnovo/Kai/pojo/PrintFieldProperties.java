package de.ixnovo.Kai.pojo;

import java.io.Serializable;

import org.pojomatic.annotations.AutoProperty;

/**
 * Holds no database annotations, so it is not mapped to a table.
 */
@AutoProperty
public class PrintFieldProperties implements Serializable {
	
	private Boolean mitHistorie;
	/**
	 * Getter and setter are named isMandatory and setMandatory, but they return and take a Boolean
	 * that can be null.
	 */
	private Boolean isMandatory;

	/**
	 * @return the mitHistorie
	 */
	public Boolean getMitHistorie() {
		return mitHistorie;
	}

	/**
	 * @param mitHistorie the mitHistorie to set
	 */
	public void setMitHistorie(Boolean mitHistorie) {
		this.mitHistorie = mitHistorie;
	}

	/**
	 * @return the isMandatory
	 */
	public Boolean isMandatory() {
		return isMandatory;
	}

	/**
	 * @param isMandatory the isMandatory to set
	 */
	public void setMandatory(Boolean isMandatory) {
		this.isMandatory = isMandatory;
	}
}
