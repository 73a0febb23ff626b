/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
    public StringList() {
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String first) {
        add(first);
    }
}
