// Stand-in for the device's media store (the "media" content provider behind MediaStore): audio and
// video collections of one volume, kept as an in-memory table over real files in a folder under the
// app's files dir. Supports what the app calls: insert (with is_pending), openFile (read/write),
// update, query (projection, "column LIKE ?" / "column = ?" selections with parameters), delete, getType.
// openInputStream/openOutputStream of an item are served as file streams through Robolectric's
// content resolver (its ParcelFileDescriptor can't be closed on Java 17 without --add-opens).
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaStoreStandIn extends ContentProvider {
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s+(LIKE|=)\\s+\\?\\s*", Pattern.CASE_INSENSITIVE);

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The folder that holds the store's files. */
    public File root() {
        return new File(getContext().getFilesDir(), "media-store");
    }

    /** "volume/audio/media" or "volume/video/media" of a collection or item uri. */
    private static String collection(Uri uri) {
        List<String> s = uri.getPathSegments();
        if ((s.size() == 3 || s.size() == 4) && (s.get(1).equals("audio") || s.get(1).equals("video")) && s.get(2).equals("media")) {
            return s.get(0) + "/" + s.get(1) + "/media";
        }
        throw new IllegalArgumentException("Unknown URL " + uri);
    }

    private File fileOf(Map<String, Object> row) {
        return new File(new File(root(), (String) row.get("relative_path")), (String) row.get("_display_name"));
    }

    /** Rows of the uri's collection (the one item when the uri has an id) that match the selection. */
    private List<Map<String, Object>> match(Uri uri, String selection, String[] args) {
        String coll = collection(uri);
        Long id = uri.getPathSegments().size() == 4 ? Long.parseLong(uri.getLastPathSegment()) : null;
        List<String[]> terms = new ArrayList<>();
        if (selection != null) {
            int arg = 0;
            for (String part : selection.split("(?i)\\s+AND\\s+")) {
                Matcher m = TERM.matcher(part);
                // Only "column LIKE ?" and "column = ?" terms joined by AND are understood here,
                // each taking the next selection argument in order; anything else throws, unlike
                // the device's media store, which takes any SQL where clause.
                if (!m.matches()) throw new IllegalArgumentException("Unsupported selection: " + selection);
                terms.add(new String[] {m.group(1), m.group(2).toUpperCase(), args[arg++]});
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (!coll.equals(row.get("collection"))) continue;
            if (id != null ? !id.equals(row.get("_id")) : Integer.valueOf(1).equals(row.get("is_pending"))) continue;
            boolean ok = true;
            for (String[] t : terms) {
                Object v = row.get(t[0]);
                if (v == null) { ok = false; continue; }
                ok &= t[1].equals("=") ? String.valueOf(v).equals(t[2]) : like(String.valueOf(v), t[2]);
            }
            if (ok) out.add(row);
        }
        return out;
    }

    /** SQL LIKE: % any run, _ one character, ASCII case ignored. */
    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String coll = collection(uri);
        long id = nextId++;
        Map<String, Object> row = new LinkedHashMap<>();
        for (String k : values.keySet()) row.put(k, values.get(k));
        row.put("_id", id);
        row.put("collection", coll);
        row.putIfAbsent("date_added", System.currentTimeMillis() / 1000);
        row.put("is_pending", values.getAsInteger("is_pending") == null ? 0 : values.getAsInteger("is_pending"));
        String dir = values.getAsString("relative_path");
        if (dir == null) dir = coll.contains("/audio/") ? "Music" : "Movies";
        row.put("relative_path", dir.endsWith("/") ? dir : dir + "/");
        // A name already taken in the folder becomes "name (n).ext", as on the device.
        String name = values.getAsString("_display_name") == null ? String.valueOf(id) : values.getAsString("_display_name");
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; true; n++) {
            row.put("_display_name", name);
            File f = fileOf(row);
            f.getParentFile().mkdirs();
            try {
                if (f.createNewFile()) break;
            } catch (IOException e) {
                return null;
            }
            name = base + " (" + n + ")" + ext;
        }
        rows.add(row);
        Uri item = ContentUris.withAppendedId(Uri.parse("content://media/" + coll), id);
        // No stream (null) once the item is gone: the resolver then asks openFile, which answers FileNotFoundException.
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerInputStreamSupplier(item, () -> {
            try { return new FileInputStream(itemFile(item)); } catch (FileNotFoundException e) { return null; }
        });
        resolver.registerOutputStreamSupplier(item, () -> {
            try { return new FileOutputStream(itemFile(item)); } catch (FileNotFoundException e) { return null; }
        });
        if (row.get("is_pending").equals(0)) MediaFacts.scan(getContext(), item, fileOf(row));
        return item;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<Map<String, Object>> hit = match(uri, selection, selectionArgs);
        for (Map<String, Object> row : hit) {
            // An update here only rewrites the row's values: a new _display_name or relative_path
            // leaves the row pointing at a path where no file exists, whereas the device's media
            // store moves the file to match.
            for (String k : values.keySet()) row.put(k, values.get(k));
            // Clearing is_pending publishes the item: its media facts are read then, as the device's scan does.
            if (Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
                row.put("is_pending", 0);
                Uri item = ContentUris.withAppendedId(Uri.parse("content://media/" + row.get("collection")), (Long) row.get("_id"));
                MediaFacts.scan(getContext(), item, fileOf(row));
            }
        }
        return hit.size();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A sort order throws here, unlike the device's media store, which orders the rows by it.
        if (sortOrder != null) throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
        List<Map<String, Object>> hit = match(uri, selection, selectionArgs);
        String[] cols = projection != null ? projection
            : new String[] {"_id", "_display_name", "_size", "date_added", "mime_type", "relative_path", "is_pending"};
        MatrixCursor c = new MatrixCursor(cols);
        for (Map<String, Object> row : hit) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                values[i] = cols[i].equals("_size") ? (Object) fileOf(row).length() : row.get(cols[i]);
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<Map<String, Object>> hit = match(uri, selection, selectionArgs);
        for (Map<String, Object> row : hit) {
            fileOf(row).delete();
            rows.remove(row);
        }
        return hit.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<Map<String, Object>> hit = match(uri, null, null);
        return uri.getPathSegments().size() == 4 && !hit.isEmpty() ? (String) hit.get(0).get("mime_type") : null;
    }

    private synchronized File itemFile(Uri uri) throws FileNotFoundException {
        List<Map<String, Object>> hit = uri.getPathSegments().size() == 4 ? match(uri, null, null) : new ArrayList<>();
        if (hit.isEmpty()) throw new FileNotFoundException("No item at " + uri);
        return fileOf(hit.get(0));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(itemFile(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
