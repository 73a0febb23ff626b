/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

/** A file transfer ticket and the address of the file store that honours it. */
public class TicketWrapper {
    private final String ticket;
    private final String actionURL;

    TicketWrapper(String ticket, String actionURL) {
        this.ticket = ticket;
        this.actionURL = actionURL;
    }

    public String getExportString() {
        return ticket;
    }

    public String getActionURL() {
        return actionURL;
    }
}
