/*
 * Converts column values to and from a collection whose elements all share one element type.
 * narrow accepts a bracketed string, a plain string, an Iterable, a Java array, a JDBC Array or a
 * single value, and fills a TypedArray. forSave and forJson turn a collection back into an
 * Object[] or a List. Each element goes through elementType's own forSave or forJson.
 */
package kd.isc.iscb.platform.ck.clickhouse.db;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.TypedArray;
import kd.isc.iscb.util.except.IscBizException;

@SuppressWarnings("unchecked")
public final class ArrayType implements CollectionDataType {
	/**
	 * The type used for the elements in narrow, forSave and forJson; toString prints it inside
	 * "Array(...)".
	 */
	private DataType elementType;

	public ArrayType(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public Object forSave(Object innerValue) {
		// A null input gives null, and otherwise the list becomes an Object[] in the same order,
		// such as [a, b] to {forSave(a), forSave(b)}.
		List<Object> list = buildListForSave(innerValue);
		if (list == null) {
			return null;
		} else {
			return list.toArray();
		}
	}

	@Override
	public Object forJson(Object innerValue) {
		if (innerValue == null) {
			return null;
		}
		// The input must be a Collection, otherwise the cast throws ClassCastException; the
		// elements keep their order.
		Collection<Object> c = (Collection<Object>) innerValue;
		List<Object> list = new ArrayList<Object>(c.size());

		for (Object o : c) {
			list.add(elementType.forJson(o));
		}
		return list;
	}

	private List<Object> buildListForSave(Object innerValue) {
		if (innerValue == null) {
			return null;
		} else if (innerValue instanceof String) {
			// Unlike narrow, a String is not split here: it is saved as a one-element array
			// holding the raw string, without elementType.forSave.
			return Collections.singletonList(innerValue);
		} else if (innerValue instanceof Collection) {
			Collection<Object> c = (Collection<Object>) innerValue;
			ArrayList<Object> list = new ArrayList<Object>(c.size());
			for (Object o : c) {
				list.add(elementType.forSave(o));
			}
			return list;
		} else {
			// Any other non-collection value is likewise wrapped on its own, without
			// elementType.forSave.
			return Collections.singletonList(innerValue);
		}
	}

	@Override
	public final Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		Collection<Object> list = newCollection();
		if (outerValue instanceof String) {
			String s = (String) outerValue;
			// A bracketed string such as "[1, 2]" is split on commas, and each trimmed element is
			// narrowed by elementType. "[]" yields an empty collection.
			if (s.startsWith("[") && s.endsWith("]")) {
				s = s.substring(1, s.length() - 1);
				for (String e : s.split(",")) {
					if (!e.trim().isEmpty()) {
						list.add(elementType.narrow(e.trim()));
					}
				}
			} else {
				list.add(elementType.narrow(s));
			}
		} else if (outerValue instanceof Iterable) {
			for (Object o : (Iterable<?>) outerValue) {
				list.add(o);
			}
		} else if (outerValue.getClass().isArray()) {
			// An object or primitive array, such as the int[] of one element of an
			// Array(Array(Int32)) column.
			for (int i = 0; i < java.lang.reflect.Array.getLength(outerValue); i++) {
				list.add(java.lang.reflect.Array.get(outerValue, i));
			}
		} else if (outerValue instanceof Array) {
			try {
				// getArray can throw SQLException, which is rethrown as IscBizException; each
				// element is narrowed through elementType.
				Object array = ((Array) outerValue).getArray();
				int length = java.lang.reflect.Array.getLength(array);
				for (int i = 0; i < length; i++) {
					Object e = java.lang.reflect.Array.get(array, i);
					list.add(elementType.narrow(e));
				}
			} catch (SQLException e) {
				throw new IscBizException(e);
			}
		} else {
			// A scalar that narrows to null is dropped, so the result is an empty collection
			// rather than one holding null.
			Object value = getElementType().narrow(outerValue);
			if (value != null) {
				list.add(value);
			}
		}
		return list;
	}

	protected Collection<Object> newCollection() {
		return new TypedArray(getElementType());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Array(");
		sb.append(getElementType());
		sb.append(")");
		return sb.toString();
	}

	public final DataType getElementType() {
		return elementType;
	}
}
