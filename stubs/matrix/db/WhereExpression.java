/* Stand-in for the PLM platform (see README): not the real product. */
package matrix.db;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Evaluates a where expression on one object. Grammar: parentheses, AND, OR, the comparisons ==,
 * !=, &lt;, &gt;, &lt;=, &gt;=, "a matchlist 'x y' ' '", const'X', literals in single or double
 * quotes (a backslash takes the next character as it is) and select operands; a bare word that is
 * no select is a literal. Dates compare as dates, numbers as numbers, the rest as text; a
 * multi-valued select matches when one of its values does.
 */
final class WhereExpression {
    private final PlatformStore store;
    private final PlatformStore.BusObj bo;
    private final String text;
    private int pos;

    WhereExpression(PlatformStore store, PlatformStore.BusObj bo, String text) {
        this.store = store;
        this.bo = bo;
        this.text = text;
    }

    boolean evaluate() throws MatrixException {
        boolean result = or();
        skipSpaces();
        if (pos < text.length()) {
            throw error();
        }
        return result;
    }

    private MatrixException error() {
        return new MatrixException("Invalid where expression at " + pos + ": " + text);
    }

    private boolean or() throws MatrixException {
        boolean result = and();
        while (keyword("OR")) {
            result |= and();
        }
        return result;
    }

    private boolean and() throws MatrixException {
        boolean result = comparison();
        while (keyword("AND")) {
            result &= comparison();
        }
        return result;
    }

    private boolean comparison() throws MatrixException {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            boolean result = or();
            skipSpaces();
            if (pos >= text.length() || text.charAt(pos) != ')') {
                throw error();
            }
            pos++;
            return result;
        }
        List<String> left = operand();
        if (keyword("matchlist")) {
            List<String> list = operand();
            String delimiter = operand().get(0);
            List<String> items = Arrays.asList(list.get(0).split(Pattern.quote(delimiter)));
            return left.stream().anyMatch(items::contains);
        }
        skipSpaces();
        String op = null;
        for (String candidate : new String[] {"==", "!=", "<=", ">=", "<", ">"}) {
            if (text.startsWith(candidate, pos)) {
                op = candidate;
                break;
            }
        }
        if (op == null) {
            throw error();
        }
        pos += op.length();
        List<String> right = operand();
        if (op.equals("!=")) {
            return !anyPair(left, right, "==");
        }
        return anyPair(left, right, op);
    }

    private static boolean anyPair(List<String> left, List<String> right, String op) {
        for (String l : left) {
            for (String r : right) {
                int c = compare(l, r);
                boolean ok = switch (op) {
                    case "==" -> c == 0;
                    case "<" -> c < 0;
                    case ">" -> c > 0;
                    case "<=" -> c <= 0;
                    default -> c >= 0;
                };
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int compare(String a, String b) {
        Date da = date(a);
        Date db = date(b);
        if (da != null && db != null) {
            return da.compareTo(db);
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private static Date date(String s) {
        SimpleDateFormat format = DateFormatUtil.initDateFormat(null);
        format.setLenient(false);
        ParsePosition at = new ParsePosition(0);
        Date d = format.parse(s, at);
        return (d != null && at.getIndex() == s.length()) ? d : null;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    /** Consumes the keyword when it stands next as a whole word. */
    private boolean keyword(String word) {
        skipSpaces();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
            pos = end;
            return true;
        }
        return false;
    }

    /** A quoted literal, const'X', or a bare word: a select's values, else the word itself. */
    private List<String> operand() throws MatrixException {
        skipSpaces();
        if (text.startsWith("const", pos) && pos + 5 < text.length() && isQuote(text.charAt(pos + 5))) {
            pos += 5;
        }
        if (pos < text.length() && isQuote(text.charAt(pos))) {
            return new ArrayList<>(List.of(quoted()));
        }
        int start = pos;
        int depth = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (depth == 0 && (Character.isWhitespace(c) || "()=!<>'\"".indexOf(c) >= 0)) {
                break;
            }
            pos++;
        }
        if (pos == start) {
            throw error();
        }
        String word = text.substring(start, pos);
        List<String> values = store.select(bo, word);
        if (values == null) {
            return new ArrayList<>(List.of(word));
        }
        if (values.isEmpty()) {
            values.add("");
        }
        return values;
    }

    private static boolean isQuote(char c) {
        return c == '\'' || c == '"';
    }

    private String quoted() throws MatrixException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            if (text.charAt(pos) == '\\' && pos + 1 < text.length()) {
                pos++;
            }
            sb.append(text.charAt(pos++));
        }
        if (pos >= text.length()) {
            throw error();
        }
        pos++;
        return sb.toString();
    }
}
