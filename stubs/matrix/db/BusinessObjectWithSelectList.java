/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
