package de.ixnovo.Kai.client.abi;

public class StatistikZeile {
}
