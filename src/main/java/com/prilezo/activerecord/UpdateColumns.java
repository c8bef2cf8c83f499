/*
 * Collects column/value pairs for one record, copies each value onto the in-memory object and
 * issues a single UPDATE restricted to that record's id.
 */
package com.prilezo.activerecord;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UpdateColumns {
	Map<String, Object> cols = new HashMap<String, Object>();
	private Model<? extends Base> model;
	private Base base;

	public UpdateColumns(Base base, Model<? extends Base> model) {
		this.model = model;
		this.base = base;
	}

	public UpdateColumns set(String column, Object value) {
		cols.put(column, value);
		return this;
	}

	Map<String, Object> columns() {
		return cols;
	}

	public int updateAll() {
		Object[] params = new Object[cols.size()];
		Set<String> keys = cols.keySet();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		HashMap<String, Field> fieldsHash = model.getFieldsHash();
		for (String key : keys) {
			if (i > 0) {
				sb.append(",");
			}
			Object v = cols.get(key);
			params[i] = v;
			// Columns match fields by lowercased name; an unknown column throws error code 10
			// before any SQL runs, leaving earlier values already set on base.
			Field f = fieldsHash.get(key.toLowerCase());
			if (f == null)
				throw new TransactionException(10, "field name:" + key
						+ " is not found in class. all fields:" + fieldsHash);
			base.setObjectValue(f, v);
			// set("name","x").set("age",3) yields "name = ?,age = ?" in HashMap order, with params
			// filled in that same order.
			sb.append(key).append(" = ?");
			i++;
		}
		return model.where("id = ?", base.getObjectId()).update_all(
				sb.toString(), params);
	}
}
