/*
 * Groups features into versions, each owning private copies added through addFeature. addFeature
 * copies the feature, replaces any entry with the same id and links the copy back to the version.
 * The template constants are built the same way, so they hold copies rather than the LizenzFeature
 * constants themselves, and copy repeats this for a mandant. Parent links are transient and are
 * rebuilt in readObject and setFeatureList. Equality depends on the id, the parent mandant's name
 * and the feature list.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lizenzversion mit ihren Features. Die Konstanten sind die Vorlagen (VERSIONEN); ein Mandant
 * erhaelt Kopien. Die Version ERWEITERUNG nimmt einzeln lizenzierte Features auf.
 */
public class LizenzVersion implements Serializable {

	/**
	 * The private constructor calls addFeature for each argument, so STANDARD holds five copies in
	 * this order. Changing those copies never touches the LizenzFeature constants.
	 */
	public static final LizenzVersion STANDARD = new LizenzVersion(1L, "STANDARD", "Standard", false,
			LizenzFeature.MAIN, LizenzFeature.ANLBU, LizenzFeature.BEWEG, LizenzFeature.MELDECLIENT, LizenzFeature.KAIDROID);
	public static final LizenzVersion BASIS = new LizenzVersion(2L, "BASIS", "Basis (Einzelplatz)", false,
			LizenzFeature.MAIN);
	/**
	 * Starts with no features; the true argument sets extension.
	 */
	public static final LizenzVersion ERWEITERUNG = new LizenzVersion(3L, "ERWEITERUNG", "Erweiterung", true);

	/**
	 * Fixed order STANDARD, BASIS, ERWEITERUNG, and the list cannot be modified.
	 */
	public static final List<LizenzVersion> VERSIONEN = Collections.unmodifiableList(List.of(STANDARD, BASIS, ERWEITERUNG));

	private Long id;
	private String name;
	private String bezeichnung;
	private boolean extension;
	private boolean deprecated;
	private List<LizenzFeature> featureList = new ArrayList<>();
	@JsonIgnore
	private transient LizenzMandant parent;

	protected LizenzVersion() {
	}

	private LizenzVersion(Long id, String name, String bezeichnung, boolean extension, LizenzFeature... features) {
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
		this.extension = extension;
		for (LizenzFeature f : features) {
			addFeature(f);
		}
	}

	/**
	 * Kopie dieser Version samt Kopien ihrer Features, ohne Verweis auf einen Mandanten.
	 */
	protected LizenzVersion copy() {
		// The constructor runs with no features, and deprecated is set separately because the
		// constructor has no such parameter. Each feature is then added again, so the result gets
		// fresh copies whose parent is the result, while the result's own parent stays null.
		LizenzVersion result = new LizenzVersion(id, name, bezeichnung, extension);
		result.deprecated = deprecated;
		for (LizenzFeature f : featureList) {
			result.addFeature(f);
		}
		return result;
	}

	/**
	 * Fuegt eine Kopie des Features hinzu (ein vorhandenes Feature gleicher id wird ersetzt) und
	 * liefert die Kopie.
	 */
	public LizenzFeature addFeature(LizenzFeature feature) {
		// Copies first and then removes by the argument's id, so the argument itself is never
		// stored. A replaced feature moves to the end: [MAIN, ANLBU] plus a changed MAIN gives
		// [ANLBU, MAIN']. Callers must change the returned copy, not the argument.
		LizenzFeature result = feature.copy();
		removeFeature(feature);
		result.setParent(this);
		featureList.add(result);
		return result;
	}

	public boolean removeFeature(LizenzFeature feature) {
		// Matches on id only and removes every match; a null id matches other null ids.
		return featureList.removeIf(f -> Objects.equals(f.getId(), feature.getId()));
	}

	/**
	 * Liefert das Feature dieser Version mit der id des uebergebenen Features oder null.
	 */
	public LizenzFeature getFeature(LizenzFeature feature) {
		for (LizenzFeature f : featureList) {
			// Returns the stored object, so changing it changes this version.
			if (Objects.equals(f.getId(), feature.getId())) {
				return f;
			}
		}
		return null;
	}

	public List<LizenzFeature> getFeatureList() {
		// A read-only view of the live list; later addFeature calls show through it.
		return Collections.unmodifiableList(featureList);
	}

	public void setFeatureList(List<LizenzFeature> featureList) {
		// Stores the given features themselves without copying them and points each at this
		// version. A null list leaves the version empty.
		this.featureList = new ArrayList<>();
		if (featureList != null) {
			for (LizenzFeature f : featureList) {
				f.setParent(this);
				this.featureList.add(f);
			}
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	public boolean isExtension() {
		return extension;
	}

	public void setExtension(boolean extension) {
		this.extension = extension;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	@JsonIgnore
	public LizenzMandant getParent() {
		return parent;
	}

	@JsonIgnore
	public void setParent(LizenzMandant parent) {
		this.parent = parent;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// die Verweise der Features auf ihre Version werden nicht serialisiert
		for (LizenzFeature f : featureList) {
			// parent is transient, so after defaultReadObject each feature's link back to this
			// version is null until set here.
			f.setParent(this);
		}
	}

	@Override
	public int hashCode() {
		// Reads the parent's name, so the hash changes when a version is attached to or moved
		// between mandants. Add a version to hash-based collections only once it is attached.
		return Objects.hash(id, parent == null ? null : parent.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LizenzVersion other = (LizenzVersion) obj;
		// Compares the feature lists in order with LizenzFeature.equals; the version's own name
		// and bezeichnung are not compared. A fresh copy of STANDARD equals STANDARD, because both
		// lack a parent and hold features with equal id, name, gueltigBis and deprecated.
		return Objects.equals(id, other.id)
				&& Objects.equals(parent == null ? null : parent.getName(), other.parent == null ? null : other.parent.getName())
				&& Objects.equals(featureList, other.featureList);
	}

	@Override
	public String toString() {
		return "LizenzVersion [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung + "]";
	}

}
