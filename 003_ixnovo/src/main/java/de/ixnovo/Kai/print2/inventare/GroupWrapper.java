/*
 * Represents one group, made of a group key, a key value and a label, that carries named
 * attributes keyed by string. An attribute entry is created on the first setAttr or addToAttr for
 * its key. add() folds another group's attribute values into this one by summation. dumpAttr
 * writes the group and its attributes to the protocol log at the requested level.
 */
package de.ixnovo.Kai.print2.inventare;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

public class GroupWrapper {
	private String grp;
	private String schl;
	private String bez;
	/**
	 * The TreeMap keeps attributes ordered by key, so getAttr() yields them in key order.
	 */
	private final Map<String, GroupAttrWrapper> attr;
	
	public GroupWrapper() {
		this("", "", "");
	}
	
	public GroupWrapper(String grp, String schl, String bez) {
		this.grp = grp;
		this.schl = schl;
		this.bez = bez;
		this.attr = new TreeMap<>();
	}

	public String getGrp() {
		return grp;
	}

	public void setGrp(String grp) {
		this.grp = grp;
	}

	public String getSchl() {
		return schl;
	}

	public void setSchl(String schl) {
		this.schl = schl;
	}

	public String getBez() {
		return bez;
	}

	public void setBez(String bez) {
		this.bez = bez;
	}

	/**
	 * Creates the entry under key with the given name if it is absent. An existing entry keeps its
	 * original name, and only its value is replaced.
	 */
	public void setAttr(String key, String name, Object wert) {
		GroupAttrWrapper gaw = attr.get(key);
		if(gaw == null)
			attr.put(key, gaw = new GroupAttrWrapper(name));
		gaw.setAttr(wert);
	}
	
	public void addToAttr(String key, String name, Object wert) {
		GroupAttrWrapper gaw = attr.get(key);
		if(gaw == null)
			attr.put(key, gaw = new GroupAttrWrapper(name));
		gaw.addToAttr(wert);
	}
	
	/**
	 * Routes every attribute of gw through addToAttr, so value classes must match those already
	 * held here. The gw argument itself is not modified. An attribute of gw whose value is null
	 * raises an exception in GroupAttrWrapper.addToAttr.
	 */
	public void add(GroupWrapper gw) {
		gw.attr.forEach((k, v) -> addToAttr(k, v.getName(), v.getAttr()));
	}
	
	/**
	 * Returns the map's live values view, so later setAttr or addToAttr calls are visible through
	 * it.
	 */
	public Collection<GroupAttrWrapper> getAttr() {
		return attr.values();
	}
	
	public void dumpAttr(Level level) {
		B2Protocol.getInstance().log(level, "GW: " + toString());
		B2Utils.dumpMap(level, "ATTR", attr);
	}

	@Override
	public String toString() {
		return "GroupWrapper [grp=" + grp + ", schl=" + schl + ", bez=" + bez + "]";
	}

	
}
