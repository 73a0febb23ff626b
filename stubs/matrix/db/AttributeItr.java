/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

public class AttributeItr {
    private final AttributeList list;
    private int index = -1;

    public AttributeItr(AttributeList list) {
        this.list = list;
    }

    /** Moves to the next attribute; false once there is none. */
    public boolean next() {
        return ++index < list.size();
    }

    public Attribute obj() {
        return list.get(index);
    }
}
