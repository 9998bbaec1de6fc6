package de.ixnovo.Kai.client.anl;

public class PanelAnlTab {
}
