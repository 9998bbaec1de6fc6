/*
 * JAXB data holder for a search request in the cost-center service. Field-based access binds the
 * four fields straight to XML elements in the order propOrder gives, and the getters and setters
 * only let Java code read and fill them.
 */
package de.ixnovo.dia3.web.CostCenterService;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchParameters", propOrder = {
    "searchFields",
    "sorting",
    "maxLines",
    "keyGreaterThan"
})
public class SearchParameters {

    @XmlElement(name = "SearchFields")
    protected ServiceDataUsedFields searchFields;
    @XmlElement(name = "Sorting")
    protected String sorting;
    @XmlElement(name = "MaxLines")
    protected Integer maxLines;
    @XmlElement(name = "KeyGreaterThan")
    protected String keyGreaterThan;

    
    public ServiceDataUsedFields getSearchFields() {
        return searchFields;
    }

    
    public void setSearchFields(ServiceDataUsedFields value) {
        this.searchFields = value;
    }

    
    public String getSorting() {
        return sorting;
    }

    
    public void setSorting(String value) {
        this.sorting = value;
    }

    
    public Integer getMaxLines() {
        return maxLines;
    }

    
    public void setMaxLines(Integer value) {
        this.maxLines = value;
    }

    
    public String getKeyGreaterThan() {
        return keyGreaterThan;
    }

    
    public void setKeyGreaterThan(String value) {
        this.keyGreaterThan = value;
    }

}
