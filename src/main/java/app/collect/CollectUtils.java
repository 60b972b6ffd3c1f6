package app.collect;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public final class CollectUtils {
    private CollectUtils() {
    }

    /**
     * Puts each argument in place of the next "%s"; arguments left over are appended in brackets.
     */
    public static String format(String template, Object... args) {
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int index = 0;
        while (index < args.length) {
            int at = template.indexOf("%s", start);
            if (at < 0) break;
            builder.append(template, start, at).append(args[index++]);
            start = at + 2;
        }
        builder.append(template, start, template.length());
        if (index < args.length) {
            builder.append(" [").append(args[index++]);
            while (index < args.length) builder.append(", ").append(args[index++]);
            builder.append(']');
        }
        return builder.toString();
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Appends the entries as "key: value", separated by a comma and a new line indented by two
     * spaces.
     */
    public static Appendable appendTo(Appendable appendable, Iterator entries, DownloadManagerHelper joiner) throws IOException {
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            appendable.append(String.valueOf(entry.getKey())).append(": ").append(String.valueOf(entry.getValue()));
            if (entries.hasNext()) appendable.append(",\n  ");
        }
        return appendable;
    }
}
