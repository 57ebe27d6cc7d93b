// Stand-in for xUtils 2's DbUtils: written from this app's calls; a small ORM on android.database.sqlite (a table per entity class).
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

public class DbUtils {

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return new DbUtils(context.getApplicationContext().openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
	}

	/** The table of an entity class: its full name with '.' as '_'. */
	public static String tableName(Class<?> entityType) {
		return entityType.getName().replace('.', '_');
	}

	/** Inserts the entity (creating its table if needed); an int/long id is generated and set on it. */
	public void save(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			Field id = idField(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName(type) + "\" (");
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			List<Object> values = new ArrayList<Object>();
			for (Field f : columns(type)) {
				sql.append('"').append(f.getName()).append("\" ").append(f.equals(id) ? idType(f) : sqlType(f)).append(',');
				if (!f.equals(id) || !autoId(f)) {
					cols.append(cols.length() == 0 ? "\"" : ",\"").append(f.getName()).append('"');
					marks.append(marks.length() == 0 ? "?" : ",?");
					values.add(f.get(entity));
				}
			}
			sql.setCharAt(sql.length() - 1, ')');
			db.execSQL(sql.toString());
			SQLiteStatement st = db.compileStatement("INSERT INTO \"" + tableName(type) + "\" "
					+ (cols.length() == 0 ? "DEFAULT VALUES" : "(" + cols + ") VALUES (" + marks + ")"));
			try {
				for (int i = 0; i < values.size(); i++) {
					bind(st, i + 1, values.get(i));
				}
				long rowId = st.executeInsert();
				// The generated id is written back on every save; xUtils's save leaves the
				// entity's id untouched, and only its saveBindingId sets it.
				if (autoId(id)) {
					if (id.getType() == int.class || id.getType() == Integer.class) {
						id.set(entity, (int) rowId);
					} else {
						id.set(entity, rowId);
					}
				}
			} finally {
				st.close();
			}
		} catch (RuntimeException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/** The matching rows; an empty list when the table does not exist yet. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) query(selector, "");
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	/** The first matching row, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<Object> list = query(selector, " LIMIT 1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	/** Deletes the entity's row by its id. */
	public void delete(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		try {
			Field id = idField(type);
			if (tableExists(type)) {
				db.execSQL("DELETE FROM \"" + tableName(type) + "\" WHERE \"" + id.getName() + "\" = ?",
						new Object[] { id.get(entity) });
			}
		} catch (RuntimeException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			db.execSQL("DROP TABLE IF EXISTS \"" + tableName(entityType) + "\"");
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private List<Object> query(Selector selector, String limit) throws DbException {
		Class<?> type = selector.getEntityType();
		List<Object> result = new ArrayList<Object>();
		try {
			if (!tableExists(type)) {
				return result;
			}
			List<Field> fields = columns(type);
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			Cursor c = db.rawQuery(selector + limit, selector.getArgs());
			try {
				while (c.moveToNext()) {
					Object entity = ctor.newInstance();
					for (Field f : fields) {
						int i = c.getColumnIndex(f.getName());
						if (i >= 0 && !c.isNull(i)) {
							f.set(entity, read(c, i, f.getType()));
						}
					}
					result.add(entity);
				}
			} finally {
				c.close();
			}
			return result;
		} catch (RuntimeException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
	}

	private boolean tableExists(Class<?> type) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { tableName(type) });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/** The stored fields: non-static, non-transient, of a plain type, from the class and its superclasses. */
	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && sqlType(f) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	/** The field annotated @Id, else the one named "id" or "_id". */
	private static Field idField(Class<?> type) throws DbException {
		Field named = null;
		for (Field f : columns(type)) {
			if (f.isAnnotationPresent(Id.class)) {
				return f;
			}
			if (named == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
				named = f;
			}
		}
		if (named == null) {
			throw new DbException("no id field in " + type.getName());
		}
		return named;
	}

	private static boolean autoId(Field id) {
		Class<?> t = id.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static String idType(Field id) {
		return autoId(id) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(id) + " PRIMARY KEY";
	}

	/**
	 * Fields of any other type, such as Date, byte[], short or char, get no column and are never
	 * saved or read, unlike xUtils, whose column converters store them.
	 */
	private static String sqlType(Field f) {
		Class<?> t = f.getType();
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class) {
			return "INTEGER";
		}
		if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
			return "REAL";
		}
		return t == String.class ? "TEXT" : null;
	}

	private static void bind(SQLiteStatement st, int i, Object v) {
		if (v == null) {
			st.bindNull(i);
		} else if (v instanceof Boolean) {
			st.bindLong(i, (Boolean) v ? 1 : 0);
		} else if (v instanceof Integer || v instanceof Long) {
			st.bindLong(i, ((Number) v).longValue());
		} else if (v instanceof Float || v instanceof Double) {
			st.bindDouble(i, ((Number) v).doubleValue());
		} else {
			st.bindString(i, (String) v);
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getString(i);
	}
}
