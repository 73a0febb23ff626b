/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

/** The connection's session: the stand-in runs on this machine and keeps no cookies. */
public class Session {
    public String getHost() {
        return "localhost";
    }

    public String getCookieString() {
        return "";
    }
}
