/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * The platform's in-memory store: one per JVM, loaded at first use from the seed file named by
 * the system property plm.seed. Checked-in files are kept in the folder of the system property
 * plm.store, else in a new folder under java.io.tmpdir. Every access holds the store's lock.
 */
public final class PlatformStore {
    public static final String SUPER_USER = "User Agent";
    public static final String DEFAULT_VAULT = "eService Production";

    private static PlatformStore instance;

    private String tenant = "ONPREMISE";
    private final Map<String, List<String>> childRoles = new HashMap<>();
    private final Map<String, String[]> persons = new HashMap<>();
    final Map<String, BusObj> objects = new LinkedHashMap<>();
    private final List<Rel> relationships = new ArrayList<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Path fileDir;

    /** One business object. */
    static final class BusObj {
        String physicalid, type, name, revision, vault, owner, current, locker;
        Date originated, modified;
        Map<String, String> attributes = new LinkedHashMap<>();
        List<String> interfaces = new ArrayList<>();
        Map<String, List<StoredFile>> files = new LinkedHashMap<>();
        Context updateLocker;

        BusObj copy() {
            BusObj c = new BusObj();
            c.restore(this);
            return c;
        }

        void restore(BusObj s) {
            physicalid = s.physicalid; type = s.type; name = s.name; revision = s.revision;
            vault = s.vault; owner = s.owner; current = s.current; locker = s.locker;
            originated = s.originated; modified = s.modified;
            attributes = new LinkedHashMap<>(s.attributes);
            interfaces = new ArrayList<>(s.interfaces);
            files = new LinkedHashMap<>();
            s.files.forEach((f, l) -> files.put(f, new ArrayList<>(l)));
        }
    }

    record StoredFile(String name, long size, Date modified, Path path) {
    }

    record Rel(String type, String from, String to) {
    }

    public record Ticket(String physicalid, String format, List<String> fileNames) {
    }

    public static synchronized PlatformStore get() {
        if (instance == null) {
            try {
                instance = new PlatformStore(System.getProperty("plm.seed"));
            } catch (IOException | ParseException e) {
                throw new IllegalStateException("cannot load the platform seed", e);
            }
        }
        return instance;
    }

    private PlatformStore(String seed) throws IOException, ParseException {
        String store = System.getProperty("plm.store");
        fileDir = (store != null) ? Files.createDirectories(Paths.get(store)) : Files.createTempDirectory("plm-store");
        if (seed == null) {
            return;
        }
        JsonObject root;
        try (Reader in = Files.newBufferedReader(Paths.get(seed), StandardCharsets.UTF_8); JsonReader rdr = Json.createReader(in)) {
            root = rdr.readObject();
        }
        tenant = root.getString("tenant", tenant);
        JsonObject roles = root.getJsonObject("roles");
        if (roles != null) {
            roles.forEach((role, children) -> childRoles.put(role, strings(children)));
        }
        for (JsonValue p : root.getJsonArray("persons")) {
            JsonObject person = p.asJsonObject();
            persons.put(person.getString("name"), new String[] {person.getString("password"), person.getString("role")});
        }
        SimpleDateFormat format = DateFormatUtil.initDateFormat(null);
        Date now = new Date();
        for (JsonValue v : root.getJsonArray("objects")) {
            JsonObject o = v.asJsonObject();
            BusObj bo = new BusObj();
            bo.physicalid = o.getString("physicalid");
            bo.type = o.getString("type");
            bo.name = o.getString("name", bo.physicalid);
            bo.revision = o.getString("revision", "1");
            bo.vault = o.getString("vault", DEFAULT_VAULT);
            bo.owner = o.getString("owner", "");
            bo.current = o.getString("current", "");
            bo.locker = o.getString("lockedBy", null);
            bo.originated = o.containsKey("originated") ? format.parse(o.getString("originated")) : now;
            bo.modified = o.containsKey("modified") ? format.parse(o.getString("modified")) : bo.originated;
            JsonObject attributes = o.getJsonObject("attributes");
            if (attributes != null) {
                attributes.forEach((name, value) -> bo.attributes.put(name, ((jakarta.json.JsonString) value).getString()));
            }
            if (o.containsKey("interfaces")) {
                bo.interfaces.addAll(strings(o.get("interfaces")));
            }
            JsonObject files = o.getJsonObject("files");
            if (files != null) {
                for (String fmt : files.keySet()) {
                    for (JsonValue f : files.getJsonArray(fmt)) {
                        JsonObject file = f.asJsonObject();
                        Date checkin = file.containsKey("modified") ? format.parse(file.getString("modified")) : bo.modified;
                        byte[] content = file.getString("content", "").getBytes(StandardCharsets.UTF_8);
                        bo.files.computeIfAbsent(fmt, k -> new ArrayList<>()).add(writeFile(file.getString("name"), content, checkin));
                    }
                }
            }
            objects.put(bo.physicalid, bo);
        }
        if (root.containsKey("relationships")) {
            for (JsonValue v : root.getJsonArray("relationships")) {
                JsonObject r = v.asJsonObject();
                relationships.add(new Rel(r.getString("type"), r.getString("from"), r.getString("to")));
            }
        }
    }

    private static List<String> strings(JsonValue array) {
        List<String> list = new ArrayList<>();
        array.asJsonArray().forEach(s -> list.add(((jakarta.json.JsonString) s).getString()));
        return list;
    }

    private StoredFile writeFile(String name, byte[] content, Date checkin) throws IOException {
        Path path = fileDir.resolve(UUID.randomUUID().toString());
        Files.write(path, content);
        return new StoredFile(name, content.length, checkin, path);
    }

    // ---------------------------------------------------------------- persons and roles

    public synchronized String tenant() {
        return tenant;
    }

    /** @return true when the person exists with this password */
    public synchronized boolean authenticate(String user, String password) {
        String[] person = persons.get(user);
        return person != null && person[0].equals(password);
    }

    /** @return the person's role, "" for a user that is no person (the super user) */
    public synchronized String roleOf(String user) {
        String[] person = persons.get(user);
        return person == null ? "" : person[1];
    }

    /** @return the given roles and all their children, each once */
    public synchronized List<String> withChildRoles(List<String> roles) {
        Set<String> all = new LinkedHashSet<>();
        List<String> todo = new ArrayList<>(roles);
        while (!todo.isEmpty()) {
            String role = todo.remove(0);
            if (all.add(role)) {
                todo.addAll(childRoles.getOrDefault(role, List.of()));
            }
        }
        return new ArrayList<>(all);
    }

    // ---------------------------------------------------------------- objects

    synchronized BusObj find(String physicalid) {
        return objects.get(physicalid);
    }

    synchronized BusObj find(String type, String name, String revision, String vault) {
        for (BusObj o : objects.values()) {
            if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision) && o.vault.equals(vault)) {
                return o;
            }
        }
        return null;
    }

    synchronized BusObj create(Context ctx, String type, String name, String revision, String vault) throws MatrixException {
        if (find(type, name, revision, vault) != null) {
            throw new MatrixException("Business object already exists: " + type + " " + name + " " + revision);
        }
        BusObj bo = new BusObj();
        bo.physicalid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        bo.type = type;
        bo.name = name;
        bo.revision = revision;
        bo.vault = vault;
        bo.owner = ctx.getUser();
        bo.current = "Created";
        bo.originated = new Date();
        bo.modified = bo.originated;
        objects.put(bo.physicalid, bo);
        if (ctx.active) {
            ctx.undo.push(() -> objects.remove(bo.physicalid));
        }
        return bo;
    }

    synchronized void remove(Context ctx, BusObj bo) throws MatrixException {
        checkNotHeld(ctx, bo);
        objects.remove(bo.physicalid);
        if (ctx.active) {
            ctx.undo.push(() -> objects.put(bo.physicalid, bo));
        }
    }

    /** Throws when another user holds the object's lock or another transaction its update lock. */
    private void checkNotHeld(Context ctx, BusObj bo) throws MatrixException {
        if ((bo.locker != null && !bo.locker.equals(ctx.getUser())) || (bo.updateLocker != null && bo.updateLocker != ctx)) {
            throw new MatrixException("Business object locked: " + bo.type + " " + bo.name + " " + bo.revision);
        }
    }

    /** Checks the locks, then records the object's state so that an abort puts it back. */
    private void beforeWrite(Context ctx, BusObj bo) throws MatrixException {
        checkNotHeld(ctx, bo);
        if (ctx.active) {
            BusObj before = bo.copy();
            ctx.undo.push(() -> bo.restore(before));
        }
    }

    synchronized void setAttributes(Context ctx, BusObj bo, AttributeList list) throws MatrixException {
        beforeWrite(ctx, bo);
        for (Attribute a : list) {
            bo.attributes.put(a.getName(), a.getValue());
        }
        bo.modified = new Date();
    }

    synchronized void setCurrent(Context ctx, BusObj bo, String state) throws MatrixException {
        beforeWrite(ctx, bo);
        bo.current = state;
        bo.modified = new Date();
    }

    synchronized void lock(Context ctx, BusObj bo) throws MatrixException {
        beforeWrite(ctx, bo);
        bo.locker = ctx.getUser();
    }

    synchronized void unlock(Context ctx, BusObj bo) throws MatrixException {
        beforeWrite(ctx, bo);
        bo.locker = null;
    }

    synchronized void lockForUpdate(Context ctx, BusObj bo) throws MatrixException {
        checkNotHeld(ctx, bo);
        if (ctx.active) {
            bo.updateLocker = ctx;
            ctx.updateLocks.add(bo);
        }
    }

    synchronized void addFile(Context ctx, BusObj bo, String format, String name, InputStream content, boolean append) throws MatrixException, IOException {
        if (ctx != null) {
            beforeWrite(ctx, bo);
        }
        StoredFile file = writeFile(name, content.readAllBytes(), new Date());
        List<StoredFile> list = bo.files.computeIfAbsent(format, k -> new ArrayList<>());
        if (!append) {
            list.clear();
        }
        list.removeIf(f -> f.name().equals(name));
        list.add(file);
        bo.modified = file.modified();
    }

    /**
     * Commit only drops the undo steps and update locks, because every write already changed the
     * in-memory maps. Unlike the platform, which stores committed data in its database, nothing
     * outlives the JVM except the checked-in files under fileDir.
     */
    synchronized void commit(Context ctx) {
        endTransaction(ctx);
    }

    synchronized void abort(Context ctx) {
        while (!ctx.undo.isEmpty()) {
            ctx.undo.pop().run();
        }
        endTransaction(ctx);
    }

    private void endTransaction(Context ctx) {
        for (BusObj bo : ctx.updateLocks) {
            if (bo.updateLocker == ctx) {
                bo.updateLocker = null;
            }
        }
        ctx.updateLocks.clear();
        ctx.undo.clear();
        ctx.active = false;
    }

    // ---------------------------------------------------------------- selects and queries

    /**
     * @return the values of a select on the object, or null when the text is no select
     */
    synchronized List<String> select(BusObj bo, String select) {
        List<String> values = new ArrayList<>();
        SimpleDateFormat format = DateFormatUtil.initDateFormat(null);
        // Only these plain selects, plus the attribute[...], from[...].to., to[...].from. and
        // format[...].file. forms below, are understood here. Other selects the platform accepts,
        // such as id, description or policy, make this method return null, so withSelect throws
        // "Invalid select".
        switch (select) {
            case "physicalid": values.add(bo.physicalid); return values;
            case "type": values.add(bo.type); return values;
            case "name": values.add(bo.name); return values;
            case "revision": values.add(bo.revision); return values;
            case "vault": values.add(bo.vault); return values;
            case "owner": values.add(bo.owner); return values;
            case "current": values.add(bo.current); return values;
            case "originated": values.add(format.format(bo.originated)); return values;
            case "modified": values.add(format.format(bo.modified)); return values;
            case "interface": values.addAll(bo.interfaces); return values;
            default:
        }
        int open = select.indexOf('[');
        int close = select.indexOf(']');
        if (open < 0 || close < open) {
            return null;
        }
        String key = select.substring(0, open);
        String inside = select.substring(open + 1, close);
        String rest = select.substring(close + 1);
        if (key.equals("attribute") && rest.isEmpty()) {
            if (bo.attributes.containsKey(inside)) {
                values.add(bo.attributes.get(inside));
            }
            return values;
        }
        if ((key.equals("from") && rest.startsWith(".to.")) || (key.equals("to") && rest.startsWith(".from."))) {
            boolean from = key.equals("from");
            String next = rest.substring(from ? 4 : 6);
            for (Rel rel : relationships) {
                BusObj other = objects.get(from ? rel.to() : rel.from());
                if (rel.type().equals(inside) && (from ? rel.from() : rel.to()).equals(bo.physicalid) && other != null) {
                    List<String> sub = select(other, next);
                    if (sub == null) {
                        return null;
                    }
                    values.addAll(sub);
                }
            }
            return values;
        }
        if (key.equals("format") && rest.startsWith(".file.")) {
            for (StoredFile f : bo.files.getOrDefault(inside, List.of())) {
                switch (rest.substring(6)) {
                    case "name": values.add(f.name()); break;
                    case "size": values.add(String.valueOf(f.size())); break;
                    case "modified": values.add(format.format(f.modified())); break;
                    default: return null;
                }
            }
            return values;
        }
        return null;
    }

    synchronized BusinessObjectWithSelect withSelect(BusObj bo, List<String> selects) throws MatrixException {
        Map<String, List<String>> data = new LinkedHashMap<>();
        for (String s : selects) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            List<String> values = select(bo, s);
            if (values == null) {
                throw new MatrixException("Invalid select: " + s);
            }
            data.put(s, values);
        }
        return new BusinessObjectWithSelect(bo.physicalid, data);
    }

    synchronized List<BusObj> query(String type, String revision, String vault, String where) throws MatrixException {
        List<BusObj> found = new ArrayList<>();
        for (BusObj bo : objects.values()) {
            if (matches(type, bo.type) && matches(revision, bo.revision) && matches(vault, bo.vault)
                    && (where == null || where.isBlank() || new WhereExpression(this, bo, where).evaluate())) {
                found.add(bo);
            }
        }
        return found;
    }

    /** A pattern is "*", or a comma separated list of exact values. */
    private static boolean matches(String pattern, String value) {
        // A "*" inside a longer pattern, as in "Doc*", is compared literally here and matches only
        // that exact text, whereas the platform's patterns treat it as a wildcard.
        if (pattern == null || pattern.equals("*")) {
            return true;
        }
        for (String p : pattern.split(",")) {
            if (p.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- file tickets

    synchronized String issueTicket(BusObj bo, String format, List<String> fileNames) {
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, new Ticket(bo.physicalid, format, fileNames));
        return ticket;
    }

    /** @return the object a ticket names, its format (null for a check-in) and its file names */
    public synchronized Ticket ticket(String ticket) throws MatrixException {
        Ticket t = tickets.get(ticket);
        if (t == null || !objects.containsKey(t.physicalid())) {
            throw new MatrixException("Invalid ticket");
        }
        return t;
    }

    /** @return the content of a stored file of the ticket's object */
    public synchronized Path storedFile(Ticket ticket, String name) throws MatrixException {
        for (StoredFile f : objects.get(ticket.physicalid()).files.getOrDefault(ticket.format(), List.of())) {
            if (f.name().equals(name)) {
                return f.path();
            }
        }
        throw new MatrixException("No file " + name + " in format " + ticket.format());
    }

    /** Stores a file handed over by a check-in ticket, beside the files of that format. */
    public void checkin(Ticket ticket, String format, String name, InputStream content) throws MatrixException, IOException {
        addFile(null, find(ticket.physicalid()), format, name, content, true);
    }

    public String fileStoreURL() {
        return fileDir.toUri().toString();
    }
}
