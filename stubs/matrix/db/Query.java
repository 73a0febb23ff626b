/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/** Finds objects by type, revision and vault pattern ("*" or a comma list) and where expression. */
public class Query {
    private String type = "*";
    private String revision = "*";
    private String vault = "*";
    private String where = "";

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setBusinessObjectRevision(String revision) {
        this.revision = revision;
    }

    public void setVaultPattern(String vault) {
        this.vault = vault;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    /**
     * pageSize is ignored and every match is loaded at once, whereas the platform fetches results
     * in pages of that size.
     */
    public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) throws MatrixException {
        PlatformStore store = PlatformStore.get();
        synchronized (store) {
            List<BusinessObjectWithSelect> found = new ArrayList<>();
            for (PlatformStore.BusObj bo : store.query(type, revision, vault, where)) {
                found.add(store.withSelect(bo, selects));
            }
            return new QueryIterator(found);
        }
    }
}
