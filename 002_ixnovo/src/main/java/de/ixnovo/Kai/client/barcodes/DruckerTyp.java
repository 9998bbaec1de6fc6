package de.ixnovo.Kai.client.barcodes;

public enum DruckerTyp {
}
