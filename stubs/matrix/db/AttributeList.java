/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.ArrayList;

public class AttributeList extends ArrayList<Attribute> {
    public AttributeList() {
    }

    public AttributeList(int capacity) {
        super(capacity);
    }
}
