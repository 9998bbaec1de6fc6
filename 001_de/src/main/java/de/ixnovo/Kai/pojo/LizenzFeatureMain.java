/*
 * Main licence feature that adds an optional cap on the number of inventories, which
 * Lizenz.getStatusText appends when set.
 */
package de.ixnovo.Kai.pojo;

import java.util.Objects;

public class LizenzFeatureMain extends LizenzFeature {
	private Integer maxInventarAnzahl;

	protected LizenzFeatureMain() {
	}


	protected LizenzFeatureMain(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	public Integer getMaxInventarAnzahl() {
		return maxInventarAnzahl;
	}

	public void setMaxInventarAnzahl(Integer maxInventarAnzahl) {
		this.maxInventarAnzahl = maxInventarAnzahl;
	}

	@Override
	public boolean equals(Object o) {
		// The type is checked first, then the base fields via super.equals, then the cap; null
		// caps on both sides count as equal.
		if (!(o instanceof LizenzFeatureMain that))
			return false;
		if (!super.equals(o))
			return false;
		return Objects.equals(maxInventarAnzahl, that.maxInventarAnzahl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), maxInventarAnzahl);
	}

	@Override
	public String toString() {
		return "LizenzFeatureMain [id=" + getId() + ", name=" + getName() + ", bezeichnung=" + getBezeichnung() + ", parent=" + getParent()+"]";
	}
}
