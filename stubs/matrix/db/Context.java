/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * A signed-in person's connection to the platform, with its own transaction. Writes made while
 * a transaction is active are undone by abort; update locks end with the transaction.
 */
public class Context {
    private final Deque<String> users = new ArrayDeque<>();
    boolean active;
    final Deque<Runnable> undo = new ArrayDeque<>();
    final Set<PlatformStore.BusObj> updateLocks = new HashSet<>();

    public Context(String user) {
        users.push(user);
    }

    public String getUser() {
        return users.peek();
    }

    /** Acts as another user until popUser (ContextUtil's push). */
    public void pushUser(String user) {
        users.push(user);
    }

    /** @return false when nothing was pushed */
    public boolean popUser() {
        if (users.size() < 2) {
            return false;
        }
        users.pop();
        return true;
    }

    public String getTenant() {
        return PlatformStore.get().tenant();
    }

    public void start(boolean update) throws MatrixException {
        synchronized (PlatformStore.get()) {
            active = true;
        }
    }

    public void commit() throws MatrixException {
        PlatformStore.get().commit(this);
    }

    public void abort() throws MatrixException {
        PlatformStore.get().abort(this);
    }

    public boolean isTransactionActive() throws MatrixException {
        synchronized (PlatformStore.get()) {
            return active;
        }
    }

    /** @return a new context of the signed-in person, with its own transaction */
    public Context getFrameContext(String name) throws MatrixException {
        return new Context(users.peekLast());
    }

    public Session getSession() {
        return new Session();
    }
}
