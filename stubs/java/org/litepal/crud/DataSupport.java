// Stand-in for LitePal's org.litepal.crud.DataSupport (LitePal is not served by Maven Central):
// the base of the app's stored beans. A bean is one row of the table named after its class (see
// Connector); every value goes to SQLite as a parameter.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {

    /** The row's id once saved or read, 0 before. */
    private long baseObjId;

    /** Inserts the bean, or updates its row if it has one; false if SQLite refused it. */
    public synchronized boolean save() {
        // Only the plain columns are written; LitePal's save also stores the bean's associated
        // models.
        try {
            ContentValues values = new ContentValues();
            for (Field field : Connector.columns(getClass())) {
                Object value = field.get(this);
                if (value instanceof Boolean) {
                    value = (Boolean) value ? 1 : 0;
                }
                if (value instanceof Character) {
                    value = String.valueOf(value);
                }
                putValue(values, field.getName(), value);
            }
            SQLiteDatabase db = Connector.getDatabase();
            String table = Connector.table(getClass().getName());
            if (baseObjId > 0) {
                return db.update(table, values, "id = ?", new String[]{String.valueOf(baseObjId)}) == 1;
            }
            baseObjId = db.insert(table, null, values);
            return baseObjId > 0;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    public static int count(Class<?> modelClass) {
        return (int) DatabaseUtils.queryNumEntries(Connector.getDatabase(), Connector.table(modelClass.getName()));
    }

    /** Deletes the rows that match conditions[0] with the rest as its arguments, or every row. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        ClusterQuery query = new ClusterQuery(conditions);
        return Connector.getDatabase().delete(Connector.table(modelClass.getName()), query.where, query.args);
    }

    /** The rows with the given ids, or every row when none is given, in id order. */
    public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
        if (ids.length == 0) {
            return query(modelClass, null, null);
        }
        StringBuilder where = new StringBuilder("id IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(ids[i]);
        }
        return query(modelClass, where.append(")").toString(), args);
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = Connector.getDatabase().query(Connector.table(modelClass.getName()), null, where, args,
                null, null, "id");
        try {
            List<Field> fields = Connector.columns(modelClass);
            while (cursor.moveToNext()) {
                T row = modelClass.newInstance();
                ((DataSupport) row).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(row, readValue(cursor, index, field.getType()));
                    }
                }
                rows.add(row);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(modelClass.getName() + " can't be read back", e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            values.put(key, ((Number) value).longValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).doubleValue());
        } else {
            values.put(key, value.toString());
        }
    }

    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == short.class || type == Short.class) return cursor.getShort(index);
        if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == char.class || type == Character.class) return cursor.getString(index).charAt(0);
        return cursor.getString(index);
    }
}
