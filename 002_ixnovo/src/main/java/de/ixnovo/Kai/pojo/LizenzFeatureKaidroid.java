/*
 * LizenzFeatureKaidroid is a license feature that also carries a collection of registered device
 * ids. getStatusText in Lizenz reports that collection's size. copy, equals and hashCode all take
 * the list into account.
 */
package de.ixnovo.Kai.pojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class LizenzFeatureKaidroid extends LizenzFeature {
	
	private Collection<String> droidIdList = new ArrayList<>();
	
	protected LizenzFeatureKaidroid(Long id, String name, String bezeichnung) {
		super(id, name, bezeichnung);
	}

	@Override
	protected LizenzFeature copy() {
		// die Geraeteliste wird nicht mit dem Original geteilt
		LizenzFeatureKaidroid result = (LizenzFeatureKaidroid) super.copy();
		// The new list holds the same String ids, which are immutable, so only the list itself has
		// to be duplicated.
		result.droidIdList = new ArrayList<>(droidIdList);
		return result;
	}

	/**
	 * Read-only view that reflects later changes to the list, not a snapshot.
	 */
	public Collection<String> getIdList() {
		return Collections.unmodifiableCollection(droidIdList);
	}

	/**
	 * Empties the list before copying. Passing this object's own getIdList view therefore leaves
	 * the list empty, and a null argument throws from addAll after the list has already been
	 * cleared.
	 */
	public void setIdList(Collection<String> list) {
		droidIdList.clear();
		droidIdList.addAll(list);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((droidIdList == null) ? 0 : droidIdList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LizenzFeatureKaidroid other = (LizenzFeatureKaidroid) obj;
		if (droidIdList == null) {
			if (other.droidIdList != null)
				return false;
		} else if (!droidIdList.equals(other.droidIdList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "LizenzFeatureKaidroid [id=" + getId() + ", name=" + getName() + ", bezeichnung=" + getBezeichnung()
				+ ", parent=" + getParent() + ", droidIdList=" + droidIdList + "]";
	}

}
