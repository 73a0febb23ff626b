/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/** An object with the values of the selects it was read with. */
public class BusinessObjectWithSelect extends BusinessObject {
    private final Map<String, List<String>> data;

    BusinessObjectWithSelect(String physicalid, Map<String, List<String>> data) {
        super(physicalid);
        this.data = data;
    }

    /** @return the first value of the select, "" when it has none */
    public String getSelectData(String select) {
        List<String> values = data.get(select);
        return (values == null || values.isEmpty()) ? "" : values.get(0);
    }

    /** @return every value of a multi-valued select */
    public StringList getSelectDataList(String select) {
        StringList list = new StringList();
        list.addAll(data.getOrDefault(select, List.of()));
        return list;
    }
}
