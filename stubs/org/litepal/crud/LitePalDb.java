// Part of the LitePal stand-in (internal): "litepal.db" access, table creation and reflection mapping.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LitePalDb {
    /**
     * Only fields of these types become columns in this stub, and fields of other types are
     * skipped without error, whereas LitePal also maps short, char, Date and byte[] fields.
     */
    private static final Set<Class<?>> SUPPORTED = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            int.class, Integer.class, long.class, Long.class, boolean.class, Boolean.class,
            float.class, Float.class, double.class, Double.class, String.class));
    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<Class<?>, List<Field>>();
    private static final Map<Class<?>, Field> ID_FIELDS = new ConcurrentHashMap<Class<?>, Field>();
    private static final Field NO_ID;
    private static final Set<Class<?>> CREATED /* guarded by LitePalDb.class */ = new HashSet<Class<?>>();
    private static Context appContext;
    private static SQLiteDatabase db;

    static {
        try {
            NO_ID = LitePalSupport.class.getDeclaredField("baseObjId");
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private LitePalDb() {
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static <T> List<T> query(Class<T> type, String orderBy) {
        String table = table(type);
        List<Field> columns = columns(type);
        List<T> result = new ArrayList<T>();
        Cursor c = database().query(quote(table), null, null, null, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                T obj = newInstance(type);
                for (Field f : columns) {
                    int idx = c.getColumnIndex(f.getName());
                    if (idx >= 0) f.set(obj, read(c, idx, f.getType()));
                }
                int idIdx = c.getColumnIndex("id");
                if (idIdx >= 0) setId(obj, c.getLong(idIdx));
                result.add(obj);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return result;
    }

    static long save(Object model, long id) {
        String table = table(model.getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(model.getClass())) put(values, f.getName(), f.get(model));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SQLiteDatabase database = database();
        if (id > 0) {
            if (database.update(quote(table), values, "id = ?", new String[]{String.valueOf(id)}) > 0) return id;
            values.put("id", id);
        }
        return database.insert(quote(table), null, values);
    }

    static long readId(Object model) {
        Field f = idField(model.getClass());
        try {
            Object v = f == null ? null : f.get(model);
            return v instanceof Number ? ((Number) v).longValue() : 0;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets LitePalSupport's id and the model's own int/long "id" field when it has one. */
    static void setId(Object model, long id) {
        try {
            if (model instanceof LitePalSupport) ((LitePalSupport) model).baseObjId = id;
            Field f = idField(model.getClass());
            if (f == null) return;
            Class<?> t = f.getType();
            if (t == long.class || t == Long.class) f.set(model, id);
            else f.set(model, (int) id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized SQLiteDatabase database() {
        if (appContext == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
        // The database file name is fixed in this stub, whereas LitePal takes the database name
        // from litepal.xml.
        File file = appContext.getDatabasePath("litepal.db");
        if (db == null || !db.isOpen() || !file.getPath().equals(db.getPath())) {
            // (re)open, e.g. after a test framework replaced the app's data dir
            if (db != null && db.isOpen()) db.close();
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            CREATED.clear();
        }
        return db;
    }

    /** Table name (lower-cased simple class name); creates the table on first use. */
    private static String table(Class<?> type) {
        String name = type.getSimpleName().toLowerCase(Locale.ROOT);
        synchronized (LitePalDb.class) {
            SQLiteDatabase database = database();
            if (CREATED.contains(type)) return name;
            List<Field> columns = columns(type);
            // This stub creates a table for any model class the first time it is used and never
            // alters a table that already exists, whereas LitePal creates tables for the classes
            // listed in litepal.xml and upgrades them when the version there changes.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(name))
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns) sql.append(", ").append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
            database.execSQL(sql.append(')').toString());
            CREATED.add(type);
        }
        return name;
    }

    /** Mapped fields of the model and its superclasses below LitePalSupport, except "id". */
    private static List<Field> columns(Class<?> type) {
        List<Field> cached = COLUMNS.get(type);
        if (cached != null) return cached;
        List<Field> list = new ArrayList<Field>();
        Set<String> names = new HashSet<String>();
        names.add("id");
        for (Class<?> k = type; k != null && k != LitePalSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !SUPPORTED.contains(f.getType())) continue;
                if (!names.add(f.getName().toLowerCase(Locale.ROOT))) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        COLUMNS.put(type, list);
        return list;
    }

    private static Field idField(Class<?> type) {
        Field cached = ID_FIELDS.get(type);
        if (cached != null) return cached == NO_ID ? null : cached;
        Field found = null;
        for (Class<?> k = type; found == null && k != null && k != LitePalSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase("id")
                        && (t == long.class || t == Long.class || t == int.class || t == Integer.class)) {
                    f.setAccessible(true);
                    found = f;
                    break;
                }
            }
        }
        ID_FIELDS.put(type, found == null ? NO_ID : found);
        return found;
    }

    private static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-arg constructor", e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        return "INTEGER";
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private static void put(ContentValues v, String key, Object value) {
        if (value == null) v.putNull(key);
        else if (value instanceof String) v.put(key, (String) value);
        else if (value instanceof Integer) v.put(key, (Integer) value);
        else if (value instanceof Long) v.put(key, (Long) value);
        else if (value instanceof Boolean) v.put(key, (Boolean) value ? 1 : 0);
        else if (value instanceof Float) v.put(key, (Float) value);
        else v.put(key, (Double) value);
    }

    private static Object read(Cursor c, int idx, Class<?> t) {
        if (c.isNull(idx)) {
            if (!t.isPrimitive()) return null;
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == long.class) return 0L;
            return t == float.class ? (Object) 0f : (Object) 0d;
        }
        if (t == String.class) return c.getString(idx);
        if (t == int.class || t == Integer.class) return c.getInt(idx);
        if (t == long.class || t == Long.class) return c.getLong(idx);
        if (t == boolean.class || t == Boolean.class) return c.getInt(idx) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(idx);
        return c.getDouble(idx);
    }
}
