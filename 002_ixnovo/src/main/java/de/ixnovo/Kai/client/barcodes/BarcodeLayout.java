package de.ixnovo.Kai.client.barcodes;

public class BarcodeLayout {
}
