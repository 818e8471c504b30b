package net.telrovex.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's SMS, MMS and contacts providers for the tests: rows the test puts in, kept per path
 * ("sms/inbox", "mms/part", "contacts/7/photo"...). A selection "mid=N" keeps the rows whose mid is
 * N; a delete of "path/ID" removes that row, of "path/" every row of the path.
 */
public class RowsProvider extends ContentProvider {

    static final Map<String, List<Map<String, Object>>> ROWS = new HashMap<>();

    static void put(String path, Object... columnsAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        ROWS.computeIfAbsent(path, k -> new ArrayList<>()).add(row);
    }

    private static String key(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("^/+|/+$", "");
        return path.isEmpty() ? uri.getAuthority() : uri.getAuthority() + "/" + path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<Map<String, Object>> rows = ROWS.getOrDefault(key(uri), new ArrayList<>());
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            for (String c : row.keySet()) {
                if (!columns.contains(c)) {
                    columns.add(c);
                }
            }
        }
        if (columns.isEmpty() && projection != null) {
            columns.addAll(List.of(projection));
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Map<String, Object> row : rows) {
            if (selection != null && selection.startsWith("mid=") && !selection.substring(4).equals(String.valueOf(row.get("mid")))) {
                continue;
            }
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(columns.get(i));
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        String k = key(uri);
        if (ROWS.containsKey(k)) {
            int n = ROWS.get(k).size();
            ROWS.remove(k);
            return n;
        }
        String parent = k.substring(0, k.lastIndexOf('/'));
        String id = k.substring(k.lastIndexOf('/') + 1);
        List<Map<String, Object>> rows = ROWS.getOrDefault(parent, new ArrayList<>());
        int before = rows.size();
        rows.removeIf(r -> id.equals(String.valueOf(r.get("_id"))));
        return before - rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
