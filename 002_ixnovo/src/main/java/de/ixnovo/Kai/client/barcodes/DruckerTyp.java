package de.ixnovo.Kai.client.barcodes;

/**
 * Merkmale eines vorgegebenen Etikettenformats: Ausgabegeraet und Art der Etiketten.
 */
public enum DruckerTyp {
	/** Bogen fuer einen Seitendrucker */
	DRUCKER,
	/** Etiketten fuer Inventare */
	INVENTARBARCODE,
	/** Etiketten fuer Raeume */
	RAUMBARCODE,
	/** Das Format darf nicht geaendert werden */
	UNVERAENDERBAR
}
