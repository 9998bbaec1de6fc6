/*
 * LizenzFeatureMain is a license feature that adds an optional maximum number of inventory items.
 * getStatusText in Lizenz appends this maximum, and equals and hashCode include it next to the
 * base feature's fields.
 */
package de.ixnovo.Kai.pojo;

public class LizenzFeatureMain extends LizenzFeature {
	
	private Integer maxInventarAnzahl;
	
	protected LizenzFeatureMain(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	public Integer getMaxInventarAnzahl() {
		return maxInventarAnzahl;
	}

	/**
	 * null means no maximum is set. In that case getStatusText omits the Max.Inventare part.
	 */
	public void setMaxInventarAnzahl(Integer maxInventarAnzahl) {
		this.maxInventarAnzahl = maxInventarAnzahl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((maxInventarAnzahl == null) ? 0 : maxInventarAnzahl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// After super.equals this check guarantees the other object is also a LizenzFeatureMain
		// before the cast below.
		if (getClass() != obj.getClass())
			return false;
		LizenzFeatureMain other = (LizenzFeatureMain) obj;
		if (maxInventarAnzahl == null) {
			if (other.maxInventarAnzahl != null)
				return false;
		} else if (!maxInventarAnzahl.equals(other.maxInventarAnzahl))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LizenzFeatureMain [id=" + getId() + ", name=" + getName() + ", bezeichnung=" + getBezeichnung()
				+ ", parent=" + getParent() + ", maxInventarAnzahl=" + maxInventarAnzahl + "]";
	}

}
