package de.ixnovo.Kai;

public class Methods {
}
