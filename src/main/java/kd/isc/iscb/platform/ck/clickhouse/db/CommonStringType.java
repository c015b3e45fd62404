/*
 * Turns values of columns with no specific mapping into strings: a Boolean becomes "Y" or "N", a
 * byte[] becomes hex, a Map becomes JSON, and anything else is trimmed. toString returns the
 * column's type name.
 */
package kd.isc.iscb.platform.ck.clickhouse.db;

import java.util.Map;

import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Json;

public class CommonStringType extends AbstractSimpleDataType {
	private String type_name;
	public CommonStringType(String type_name) {
		this.type_name=type_name;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null) {
			return null;
		}
		// A single space is returned as it is, since trimming would turn it into null; any other
		// blank string gives null.
		if(" ".equals(value)) {
			return " ";
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "Y" : "N";
		}else if (value instanceof byte[]) {
			return Hex.encode((byte[]) value);
		} else if (value instanceof Map) {
			return Json.toString(value);
		}
		String s = value.toString().trim();
		return s.length() == 0 ? null : s;
	}

	@Override
	public String toString() {
		return type_name;
	}
}
