package de.ixnovo.Office.word;

/**
 * Funktionen, die eine Dokumentvorlage unter dem Namen F aufruft ({{F.name(...)}}). Die
 * Anwendung leitet davon ab und ergänzt ihre eigenen.
 */
public class DocFunctions {
}
