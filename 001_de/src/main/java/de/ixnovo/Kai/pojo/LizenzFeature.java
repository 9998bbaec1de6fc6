/*
 * Models one licensable feature. The static constants act as templates, and copy produces detached
 * clones that a LizenzVersion attaches and gives its own gueltigBis. JsonTypeInfo writes the
 * concrete class into JSON, so subclasses come back as themselves. The back reference to the
 * version is left out of both Java and JSON serialization; LizenzVersion.readObject and
 * LizenzVersion.setFeatureList set it again.
 */
package de.ixnovo.Kai.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Lizenzierbare Komponente (Feature) einer Lizenzversion. Die Konstanten sind die Vorlagen; ein
 * Mandant erhaelt Kopien, deren Gueltigkeit (gueltigBis, Millisekunden seit 1970, Long.MAX_VALUE =
 * unbegrenzt, null = nicht lizenziert) je Mandant gesetzt wird. Features werden ueber ihre id
 * identifiziert.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class LizenzFeature implements Serializable, Cloneable {

	/**
	 * MAIN and KAIDROID are built as subclasses. Because clone keeps the runtime class, their
	 * copies stay those subclasses.
	 */
	public static final LizenzFeature MAIN = new LizenzFeatureMain(1L, "MAIN", "Inventarverwaltung");
	public static final LizenzFeature ANLBU = new LizenzFeature(2L, "ANLBU", "Anlagenbuchhaltung");
	public static final LizenzFeature BEWEG = new LizenzFeature(3L, "BEWEG", "Bewegungen");
	public static final LizenzFeature MELDECLIENT = new LizenzFeature(4L, "MELDECLIENT", "Meldeclient");
	public static final LizenzFeature KAIDROID = new LizenzFeatureKaidroid(5L, "KAIDROID", "KaiDroid");

	private Long id;
	private String name;
	private String bezeichnung;
	private Long gueltigBis;
	private boolean deprecated;
	// Verweis auf die Version, zu der das Feature gehoert; wird nach dem Lesen neu gesetzt
	@JsonIgnore
	private transient LizenzVersion parent;

	protected LizenzFeature() {
	}

	protected LizenzFeature(Long id, String name, String bezeichnung) {
		this.id = id;
		this.name = name;
		this.bezeichnung = bezeichnung;
	}

	/**
	 * Kopie dieses Features ohne Verweis auf eine Version.
	 */
	protected LizenzFeature copy() {
		try {
			// Object.clone makes a shallow field copy of the same class. parent is cleared so the
			// copy stays unattached until the caller links it to a version.
			LizenzFeature result = (LizenzFeature) clone();
			result.parent = null;
			return result;
		} catch (CloneNotSupportedException e) {
			// Cannot normally occur, because the class implements Cloneable; it is wrapped so
			// callers need not catch it.
			throw new RuntimeException(e);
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

	public Long getGueltigBis() {
		return gueltigBis;
	}

	public void setGueltigBis(Long gueltigBis) {
		this.gueltigBis = gueltigBis;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	@JsonIgnore
	public LizenzVersion getParent() {
		return parent;
	}

	@JsonIgnore
	public void setParent(LizenzVersion parent) {
		this.parent = parent;
	}

	@Override
	public int hashCode() {
		// Uses id and name, a subset of what equals compares, so equal features always share a
		// hash.
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof lets a subclass instance equal a plain LizenzFeature with the same values.
		// bezeichnung is ignored but gueltigBis counts: a copy of ANLBU with gueltigBis
		// Long.MAX_VALUE no longer equals the template, whose gueltigBis is null.
		if (!(obj instanceof LizenzFeature))
			return false;
		LizenzFeature other = (LizenzFeature) obj;
		return Objects.equals(id, other.id) && Objects.equals(name, other.name)
				&& Objects.equals(gueltigBis, other.gueltigBis) && deprecated == other.deprecated;
	}

	@Override
	public String toString() {
		return "LizenzFeature [id=" + id + ", name=" + name + ", bezeichnung=" + bezeichnung + ", gueltigBis=" + gueltigBis + "]";
	}

}
