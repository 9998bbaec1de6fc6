package de.ixnovo.Kai.client.abiUebersicht;

public class RaumDaten {
}
