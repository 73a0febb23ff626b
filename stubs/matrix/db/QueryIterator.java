/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {
    private final Iterator<BusinessObjectWithSelect> it;

    QueryIterator(List<BusinessObjectWithSelect> found) {
        it = found.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public BusinessObjectWithSelect next() {
        return it.next();
    }

    /**
     * This does nothing, since all results are already in memory; the platform's close ends the
     * open query.
     */
    public void close() {
    }
}
