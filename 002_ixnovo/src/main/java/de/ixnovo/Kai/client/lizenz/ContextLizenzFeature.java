/*
 * Holds the state of the license component dialog bound to lizenzFeature.xml: the edited feature
 * or a list of features to choose from, the validity date and licensed flag, an optional inventory
 * limit, four droid ID code parts with their list model, and enable and visible flags that
 * CtrlLizenzFeature fills and recomputes.
 */
package de.ixnovo.Kai.client.lizenz;

import de.ixnovo.Kai.client.DialogController;
import de.ixnovo.Kai.pojo.LizenzFeature;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.jGoodies.B2XmlInternalFrameContext;

import java.util.Date;
import java.util.List;

public class ContextLizenzFeature extends B2XmlInternalFrameContext {

	public User user;
	public LizenzFeature feature;
	public List<LizenzFeature> featureList;
	/**
	 * While the component is licensed, null here means no end date, which CtrlLizenzFeature stores
	 * as Const.DATE_MAX.
	 */
	public Date gueltigBis;
	public boolean isLicensed;
	public boolean isLicensedEnabled;
	public boolean darfLizenzErstellen;
	public String includeFile;
	public boolean isMaxInventarAnzahl;
	public boolean isMaxInventarAnzahlEnabled;
	public Integer maxInventarAnzahl;
	/**
	 * code1 to code4 are selectedDroidId split at '-', and saveDroidId joins them again.
	 */
	public String code1;
	public String code2;
	public String code3;
	public String code4;
	public boolean isEdtCodeEnabled;
	public boolean isLstDroidIdsEnabled;
	public boolean isBtnSaveDroidIDEnabled;
	public boolean isBtnDelDroidIDEnabled;
	public boolean isBtnImpDroidIDEnabled;
	public boolean isBtnExpDroidIDEnabled;
	public boolean isBtnSaveDroidIDVisible;
	public boolean isBtnDelDroidIDVisible;
	public boolean isBtnImpDroidIDVisible;
	public boolean isBtnExpDroidIDVisible;
	public KaiDroidIdListModel droidIdListModel;
	public String selectedDroidId;
	
	public ContextLizenzFeature() {
		super(DialogController.getInstance(), "lizenzFeature.xml");
	}
	
}
