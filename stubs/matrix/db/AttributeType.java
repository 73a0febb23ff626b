/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

public class AttributeType {
    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
