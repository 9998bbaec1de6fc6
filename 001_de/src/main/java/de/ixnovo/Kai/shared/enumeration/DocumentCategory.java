package de.ixnovo.Kai.shared.enumeration;

public enum DocumentCategory {
  INV,
  ANL;

  /**
   * Returns "?" for any constant not handled below.
   */
  public String getCaption() {
    if (this == INV)
      return "Inventare";
    if (this == ANL)
      return "Anlagen";
    return "?";
  }
}
