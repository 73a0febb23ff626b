/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

/** A business object, named by its physicalid or by type, name, revision and vault. */
public class BusinessObject {
    private String physicalid;
    private String type;
    private String name;
    private String revision;
    private String vault;

    public BusinessObject(String physicalid) {
        this.physicalid = physicalid;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    private PlatformStore.BusObj find() {
        PlatformStore store = PlatformStore.get();
        return (physicalid != null) ? store.find(physicalid) : store.find(type, name, revision, vault);
    }

    private PlatformStore.BusObj obj() throws MatrixException {
        PlatformStore.BusObj bo = find();
        if (bo == null) {
            throw new MatrixException("Business object does not exist: " + (physicalid != null ? physicalid : type + " " + name + " " + revision));
        }
        return bo;
    }

    public boolean exists(Context ctx) throws MatrixException {
        return find() != null;
    }

    /** Creates the object named by type, name, revision and vault, owned by the context's user. */
    public void create(Context ctx) throws MatrixException {
        physicalid = PlatformStore.get().create(ctx, type, name, revision, vault).physicalid;
    }

    public String getTypeName(Context ctx) throws MatrixException {
        return obj().type;
    }

    /** @return the attribute, null when the object has none of that name */
    public Attribute getAttributeValues(Context ctx, String attributeName, boolean b) throws MatrixException {
        PlatformStore store = PlatformStore.get();
        synchronized (store) {
            String value = obj().attributes.get(attributeName);
            return (value == null) ? null : new Attribute(new AttributeType(attributeName), value);
        }
    }

    /** @return those of the named attributes that the object has */
    public AttributeList getAttributeValues(Context ctx, StringList attributeNames, boolean b) throws MatrixException {
        AttributeList list = new AttributeList();
        for (String attributeName : attributeNames) {
            Attribute a = getAttributeValues(ctx, attributeName, b);
            if (a != null) {
                list.add(a);
            }
        }
        return list;
    }

    public void setAttributeValues(Context ctx, AttributeList attributes) throws MatrixException {
        PlatformStore.get().setAttributes(ctx, obj(), attributes);
    }

    /** Moves the object to the given state. */
    public void current(Context ctx, String state) throws MatrixException {
        PlatformStore.get().setCurrent(ctx, obj(), state);
    }

    /** Holds the object for the context's user until unlock. */
    public void lock(Context ctx) throws MatrixException {
        PlatformStore.get().lock(ctx, obj());
    }

    public void unlock(Context ctx) throws MatrixException {
        PlatformStore.get().unlock(ctx, obj());
    }

    /** Holds the object for the context's transaction until it commits or aborts. */
    public void lockForUpdate(Context ctx) throws MatrixException {
        PlatformStore.get().lockForUpdate(ctx, obj());
    }

    /** @return whether anyone holds the object */
    public boolean isLocked(Context ctx) throws MatrixException {
        PlatformStore store = PlatformStore.get();
        synchronized (store) {
            PlatformStore.BusObj bo = obj();
            return bo.locker != null || bo.updateLocker != null;
        }
    }

    /** Stores the file dir/fileName in the format, beside (append) or instead of its files. */
    public void checkinFile(Context ctx, boolean unlock, boolean append, String host, String format, String fileName, String dir) throws MatrixException {
        try (InputStream in = new FileInputStream(Paths.get(dir, fileName).toFile())) {
            PlatformStore.get().addFile(ctx, obj(), format, fileName, in, append);
        } catch (IOException e) {
            throw new MatrixException("Check-in failed: " + e.getMessage());
        }
        if (unlock) {
            unlock(ctx);
        }
    }

    public void remove(Context ctx) throws MatrixException {
        PlatformStore.get().remove(ctx, obj());
    }

    public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
        return PlatformStore.get().withSelect(obj(), selects);
    }

    public String getCreated(Context ctx) throws MatrixException {
        return DateFormatUtil.initDateFormat(ctx).format(obj().originated);
    }

    public String getModified(Context ctx) throws MatrixException {
        return DateFormatUtil.initDateFormat(ctx).format(obj().modified);
    }

    /** @return the objects of the physicalids, in their order, with the selects' values */
    public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, StringList physicalids, StringList selects, boolean b) throws MatrixException {
        BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
        for (String id : physicalids) {
            list.add(new BusinessObject(id).select(ctx, selects));
        }
        return list;
    }

    /** @return a ticket that FcsClient.checkin honours by storing files on this object */
    public TicketWrapper getCheckinTicket(Context ctx) throws MatrixException {
        PlatformStore store = PlatformStore.get();
        return new TicketWrapper(store.issueTicket(obj(), null, List.of()), store.fileStoreURL());
    }

    /** @return a ticket that FcsClient.checkout honours by sending the named files of the format */
    public TicketWrapper getDownloadTicket(Context ctx, String format, List<String> fileNames) throws MatrixException {
        PlatformStore store = PlatformStore.get();
        return new TicketWrapper(store.issueTicket(obj(), format, List.copyOf(fileNames)), store.fileStoreURL());
    }
}
