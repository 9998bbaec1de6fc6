/*
 * Lists nine document category codes, and getCaption maps each one to a German plural caption.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum DocumentCategory {
  INV,
  ANL,
  STA,
  RUB,
  TYP,
  ORG,
  MEN,
  TAB,
  FRE;

  public String getCaption() {
    if (this == INV)
      return "Inventare";
    if (this == ANL)
      return "Anlagen";
    if (this == STA)
      return "Standorte";
    if (this == RUB)
      return "Rubriken";
    if (this == TYP)
      return "Typen";
    if (this == ORG)
      return "Organisationseinheiten";
    if (this == MEN)
      return "Mengeneinheiten";
    if (this == TAB)
      return "Tabellen";
    if (this == FRE)
      return "Freifelder";
    // Reached only by a constant that has no branch above; all nine current constants have one.
    return "?";
  }
}
