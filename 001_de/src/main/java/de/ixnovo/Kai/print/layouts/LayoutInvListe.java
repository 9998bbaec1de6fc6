package de.ixnovo.Kai.print.layouts;

import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.javaPrint.B2LayoutDef;

import java.util.Map;
import java.util.TreeMap;

/**
 * Gruppierte Inventarliste. Ihre Stufen (layoutdef.level0 bis level7) nennen die Factories aus
 * de.ixnovo.Kai.print.factories, die die Elemente jeder Stufe bauen; dafür hält das Layout die
 * Mengenfelder und die Freifeld-Definitionen der Liste.
 */
public abstract class LayoutInvListe extends B2LayoutDef {

    /** Mengenfelder der Liste: Feldname -> Mengeneinheit. */
    public Map<String, String> mMengenFelder = new TreeMap<>();

    /** Freifeld-Definitionen: Freifeldname -> (Typschlüssel + Name -> Definition). */
    public Map<String, Map<String, DtaFreeItem>> mapFreeDef = new TreeMap<>();

    /** Namen der Freifelder, die die Liste ausgibt. */
    public String[] stringFreeItem = new String[0];
}
