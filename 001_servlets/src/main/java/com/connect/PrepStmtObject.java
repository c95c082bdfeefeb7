/*
 * Holds an SQL text and its placeholder values; ConnectionDAO binds them in the order they were
 * added.
 */
package com.connect;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL text and the values of its placeholders, in order; a null value stands for SQL NULL.
 */
public class PrepStmtObject {

	String sql;
	final List<String> values = new ArrayList<String>();

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void addString(String value) {
		values.add(value);
	}

	public void addNull() {
		values.add(null);
	}

	/** The SQL with its values in place of the placeholders, for the log. */
	public String printQuery() {
		StringBuilder query = new StringBuilder();
		int next = 0;
		for (char c : sql.toCharArray()) {
			// Each '?' takes the next value, and any '?' left over once the values run out stays
			// as it is: "a=? b=?" with the single value x gives a='x' b=?.
			if (c == '?' && next < values.size()) {
				String value = values.get(next++);
				query.append(value == null ? "NULL" : "'" + value + "'");
			} else {
				query.append(c);
			}
		}
		return query.toString();
	}
}
