package de.ixnovo.Kai.client.freeitemsdef;

public class PanelFid {
}
