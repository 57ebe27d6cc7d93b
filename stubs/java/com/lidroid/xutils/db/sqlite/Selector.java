// Stand-in for xUtils 2's Selector: written from this app's calls; builds a SELECT with '?' parameters.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.DbUtils;

public class Selector {

	private final Class<?> entityType;
	private String where = "";
	private String[] args = new String[0];

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	/** The condition "column op ?" with value bound as its argument; op is the SQL operator given by the caller ("=", "like", ...). */
	public Selector where(String column, String op, Object value) {
		where = " WHERE \"" + column + "\" " + op + " ?";
		// A list given for "in" or "between" is bound as its toString, unlike xUtils, which
		// expands it into several values.
		args = new String[] { value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value) };
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public String[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return "SELECT * FROM \"" + DbUtils.tableName(entityType) + "\"" + where;
	}
}
