// Stand-in for the small ORM the app used (not served): stores plain objects on SQLite, one table per class,
// one column per non-static, non-transient field of a plain type; a field named "id" (int or long) is the
// auto-increment key that update and delete match on.
package data.store.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Database {
    private static final String TAG = "Database";
    private static final Map<String, Database> instances = new HashMap<>();

    private final SQLiteOpenHelper helper;
    private final Set<Class<?>> tables = new HashSet<>();
    private boolean debugged;

    private Database(Context context, String dbName) {
        helper = new SQLiteOpenHelper(context, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * One instance per database name.
     */
    public static synchronized Database newSingleInstance(Context context, String dbName) {
        Database database = instances.get(dbName);
        if (database == null) {
            database = new Database(context.getApplicationContext(), dbName);
            instances.put(dbName, database);
        }
        return database;
    }

    public void setDebugged(boolean debugged) {
        this.debugged = debugged;
    }

    public <T> ArrayList<T> query(Class<T> clazz) {
        SQLiteDatabase db = open(clazz);
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = db.query(table(clazz), null, null, null, null, null, null)) {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = columns(clazz);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field field : fields) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, read(cursor, index, field.getType()));
                    }
                }
                list.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("can't build " + clazz.getName(), e);
        }
        log("query " + table(clazz) + ": " + list.size());
        return list;
    }

    /**
     * Returns the new row id (also set into the object's id field), or -1 on failure.
     */
    public long insert(Object entity) {
        Class<?> clazz = entity.getClass();
        ContentValues values = values(entity);
        Field id = idField(clazz);
        Object idValue = values.get("id");
        if (id != null && (idValue == null || ((Number) idValue).longValue() == 0)) {
            values.remove("id");
        }
        long rowId = open(clazz).insert(table(clazz), null, values);
        if (rowId != -1 && id != null) {
            setId(entity, id, rowId);
        }
        log("insert " + table(clazz) + ": " + rowId);
        return rowId;
    }

    /**
     * Returns the number of rows changed: the one whose id equals the object's id.
     */
    public int update(Object entity) {
        Class<?> clazz = entity.getClass();
        ContentValues values = values(entity);
        String id = String.valueOf(values.get("id"));
        int rows = open(clazz).update(table(clazz), values, "id = ?", new String[]{requireId(clazz, id)});
        log("update " + table(clazz) + " id " + id + ": " + rows);
        return rows;
    }

    /**
     * Returns the number of rows deleted: the one whose id equals the object's id.
     */
    public int delete(Object entity) {
        Class<?> clazz = entity.getClass();
        String id = String.valueOf(values(entity).get("id"));
        int rows = open(clazz).delete(table(clazz), "id = ?", new String[]{requireId(clazz, id)});
        log("delete " + table(clazz) + " id " + id + ": " + rows);
        return rows;
    }

    private String requireId(Class<?> clazz, String id) {
        if (idField(clazz) == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no id field");
        }
        return id;
    }

    private static String table(Class<?> clazz) {
        return clazz.getName().replace('.', '_').replace('$', '_');
    }

    private static Field idField(Class<?> clazz) {
        for (Field field : columns(clazz)) {
            Class<?> type = field.getType();
            if (field.getName().equals("id") && (type == int.class || type == long.class
                    || type == Integer.class || type == Long.class)) {
                return field;
            }
        }
        return null;
    }

    private static void setId(Object entity, Field id, long rowId) {
        try {
            Class<?> type = id.getType();
            id.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fields stored: non-static, non-transient fields of a plain type, the class's own and its superclasses'.
     */
    private static List<Field> columns(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && sqlType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        if (type == String.class) {
            return "TEXT";
        }
        if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> type) {
        if (type == int.class || type == Integer.class) return cursor.getInt(index);
        if (type == long.class || type == Long.class) return cursor.getLong(index);
        if (type == short.class || type == Short.class) return cursor.getShort(index);
        if (type == byte.class || type == Byte.class) return (byte) cursor.getInt(index);
        if (type == boolean.class || type == Boolean.class) return cursor.getInt(index) != 0;
        if (type == float.class || type == Float.class) return cursor.getFloat(index);
        if (type == double.class || type == Double.class) return cursor.getDouble(index);
        if (type == String.class) return cursor.getString(index);
        return cursor.getBlob(index);
    }

    private static ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                String name = field.getName();
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Byte) values.put(name, (Byte) value);
                else if (value instanceof Short) values.put(name, (Short) value);
                else if (value instanceof Integer) values.put(name, (Integer) value);
                else if (value instanceof Long) values.put(name, (Long) value);
                else if (value instanceof Float) values.put(name, (Float) value);
                else if (value instanceof Double) values.put(name, (Double) value);
                else if (value instanceof String) values.put(name, (String) value);
                else values.put(name, (byte[]) value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Opens the database, creating the class's table on first use and adding columns for fields it lacks.
     */
    private synchronized SQLiteDatabase open(Class<?> clazz) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (tables.contains(clazz)) {
            return db;
        }
        String table = table(clazz);
        Field id = idField(clazz);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
        sql.append(id != null ? "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT" : "\"_row\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(clazz)) {
            if (id == null || !field.getName().equals("id")) {
                sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        for (Field field : columns(clazz)) {
            if (!existing.contains(field.getName())) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + field.getName() + "\" " + sqlType(field.getType()));
            }
        }
        tables.add(clazz);
        log("table " + table + " ready");
        return db;
    }

    private void log(String message) {
        if (debugged) {
            Log.d(TAG, message);
        }
    }
}
