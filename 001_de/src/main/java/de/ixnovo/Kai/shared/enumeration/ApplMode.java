/*
 * Declares four mode constants: Dialog, Import, Export and Statistik.
 */
package de.ixnovo.Kai.shared.enumeration;

public enum ApplMode {
  Dialog,
  Import,
  Export,
  Statistik
}
