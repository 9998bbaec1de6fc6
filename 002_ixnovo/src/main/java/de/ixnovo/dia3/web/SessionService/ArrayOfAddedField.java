/*
 * JAXB wrapper that serializes a list of AddedField as repeated AddedField elements.
 */
package de.ixnovo.dia3.web.SessionService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAddedField", propOrder = {
    "addedField"
})
public class ArrayOfAddedField {

    // nillable lets a null list entry be written as an element marked xsi:nil instead of dropped.
    @XmlElement(name = "AddedField", nillable = true)
    protected List<AddedField> addedField;

    
    // Lazily creates the list, so it never returns null; with no setter, callers change the
    // returned live list directly.
    public List<AddedField> getAddedField() {
        if (addedField == null) {
            addedField = new ArrayList<AddedField>();
        }
        return this.addedField;
    }

}
