package de.ixnovo.Kai.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Kompakte Berechtigungen eines Benutzers in einem Buchungskreis (buckrId 0 = global) fuer Web-Clients:
 * die Berechtigungsstufen und die Paare aus Org.-Einheit und Bereich.
 */
public class Permissions implements Serializable {

	private Long buckrId;
	/**
	 * Both lists start empty, so the getters return a list rather than null unless a setter was
	 * given null.
	 */
	private List<Integer> permissionList = new ArrayList<>();
	/**
	 * Each array holds one pair of Org.-Einheit and Bereich; the array length is not checked here.
	 */
	private List<String[]> orgBereichList = new ArrayList<>();

	public Long getBuckrId() {
		return buckrId;
	}

	public void setBuckrId(Long buckrId) {
		this.buckrId = buckrId;
	}

	public List<Integer> getPermissionList() {
		return permissionList;
	}

	public void setPermissionList(List<Integer> permissionList) {
		this.permissionList = permissionList;
	}

	public List<String[]> getOrgBereichList() {
		return orgBereichList;
	}

	public void setOrgBereichList(List<String[]> orgBereichList) {
		this.orgBereichList = orgBereichList;
	}

	@Override
	public String toString() {
		// orgBereichList is not part of this text.
		return "Permissions [buckrId=" + buckrId + ", permissionList=" + permissionList + "]";
	}

}
