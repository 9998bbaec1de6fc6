package de.ixnovo.Kai.client.select;

public class ContextSelectBewegungen {
}
