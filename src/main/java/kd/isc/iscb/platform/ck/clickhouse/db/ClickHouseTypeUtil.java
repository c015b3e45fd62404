package kd.isc.iscb.platform.ck.clickhouse.db;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.BinaryType;
import kd.isc.iscb.util.dt.i.DecimalType;
import kd.isc.iscb.util.dt.i.StringType;

public class ClickHouseTypeUtil {

	/**
	 * Returns insert, update and delete descriptors with indexes 1, 2 and 3 and localized labels.
	 */
	public static List<Map<String, Object>> appendActions() {
		List<Map<String, Object>> actionList = new ArrayList<Map<String, Object>>(5);
		int i = 0;
		Map<String, Object> insert = new HashMap<String, Object>(8);
		insert.put("index", ++i);
		insert.put("name", TableAction._INSERT.name());
		insert.put("type", TableAction._INSERT.name());
		insert.put("label", ResManager.loadKDString("新增", "ClickHouseTypeUtil_0", "isc-iscb-connector-clickhouse", new Object[0]));
		actionList.add(insert);
		Map<String, Object> update = new HashMap<String, Object>(8);
		update.put("index", ++i);
		update.put("name", TableAction._UPDATE.name());
		update.put("type", TableAction._UPDATE.name());
		update.put("label", ResManager.loadKDString("修改", "ClickHouseTypeUtil_1", "isc-iscb-connector-clickhouse", new Object[0]));
		actionList.add(update);
		Map<String, Object> delete = new HashMap<String, Object>(8);
		delete.put("index", ++i);
		delete.put("name", TableAction._DELETE.name());
		delete.put("type", TableAction._DELETE.name());
		delete.put("label", ResManager.loadKDString("删除", "ClickHouseTypeUtil_2", "isc-iscb-connector-clickhouse", new Object[0]));
		actionList.add(delete);
		return actionList;
	}

	/**
	 * Maps a JDBC type code to a DataType. Precision and scale matter only for sized string,
	 * binary and decimal types. Unmapped codes give UNKNOWN_TYPE.
	 */
	public static DataType getDataType(int type, int precision, int scale, String typeName) {
		switch (type) {
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return DataTypeUtil.UNICODE_STRING_TYPE;
		case Types.NCHAR:
		case Types.NVARCHAR:
			return new StringType(precision, true);
		case Types.BIT:
		case Types.BOOLEAN:
			return DataTypeUtil.BOOLEAN_TYPE;
		case Types.TINYINT:
			return DataTypeUtil.INTEGER_TYPE;
		case Types.BIGINT:
			return DataTypeUtil.BIG_INT_TYPE;
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return DataTypeUtil.BINARY_TYPE;
		case Types.VARBINARY:
		case Types.BINARY:
			return new BinaryType(precision);
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return DataTypeUtil.ANSI_STRING_TYPE;
		case Types.CHAR:
		case Types.VARCHAR:
			return new StringType(precision, false);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new DecimalType(precision, scale);
		case Types.INTEGER:
			return DataTypeUtil.INTEGER_TYPE;
		case Types.SMALLINT:
			return DataTypeUtil.INTEGER_TYPE;
		case Types.FLOAT:
		case Types.DOUBLE:
			return DataTypeUtil.DOUBLE_TYPE;
		case Types.REAL:
			return DataTypeUtil.FLOAT_TYPE;
		case Types.DATE:
			return DataTypeUtil.DATE_TYPE;
		case Types.TIME:
			return DataTypeUtil.TIME_TYPE;
		case Types.TIMESTAMP:
			return DataTypeUtil.DATE_TIME_TYPE;
		case Types.OTHER:
			// Keeps the driver type name so that toString reports it.
			return new CommonStringType(typeName);
		case Types.ARRAY:
			// The element name is the text between the first "(" and the last ")". For example,
			// "Array(Int32)" gives "Int32", which becomes INTEGER with precision -1, and
			// "Array(Decimal(10, 2))" gives "Decimal(10, 2)".
			if(typeName.contains("Array")) {
				String subType=typeName.substring(typeName.indexOf("(")+1,typeName.lastIndexOf(")"));
				return new ArrayType(getDataType(ClickHouseTypeUtil.getSqlType(subType), -1, -1, subType));
			}
			// Any other name is split at the first comma. For example, "Map(String, Int64)" gives
			// "String" and "Int64". The parts are trimmed before getSqlType looks them up.
			int openParen = typeName.indexOf("(");
			int comma = typeName.indexOf(",");
			int closeParen = typeName.indexOf(")");
			String leftName = typeName.substring(openParen + 1, comma).trim();
			int leftSqlType = ClickHouseTypeUtil.getSqlType(leftName);
			String rightName = typeName.substring(comma + 1, closeParen).trim();
			int rightSqlType = ClickHouseTypeUtil.getSqlType(rightName);
			return new ClickHousePair(getDataType(leftSqlType, -1, -1,leftName), getDataType(rightSqlType,-1, -1, rightName));
		default:
			return DataTypeUtil.UNKNOWN_TYPE;
		}
	}

	/**
	 * Uses exact, case-sensitive matching of the name without its parameters, so "Decimal(10, 2)"
	 * is looked up as "Decimal". Every integer width maps to INTEGER, Float32, Float64 and Decimal
	 * map to DOUBLE, and Array to ARRAY. Unlisted names throw UnsupportedOperationException.
	 */
	private static int getSqlType(String typeName) {
		if (typeName.startsWith("Array(")) {
			return Types.ARRAY;
		}
		typeName = typeName.replaceFirst("\\(.*", "");
		List<String> ints=Arrays.asList("UInt8","UInt16","UInt32","UInt64","UInt128","UInt256","Int8","Int16","Int32","Int64","Int128","Int256");
		List<String> floats=Arrays.asList("Float32","Float64","Decimal");
		List<String> booleans=Collections.singletonList("Boolean");
		List<String> strings=Arrays.asList("String","FixedString");
		List<String> others=Arrays.asList("JSON","UUID","ENUM","LowCardinality",
				"IPv4","IPv6");

		if(ints.contains(typeName)) {
			return Types.INTEGER;
		}else if(floats.contains(typeName)) {
			return Types.DOUBLE;
		}else if(booleans.contains(typeName)) {
			return Types.BOOLEAN;
		}else if(strings.contains(typeName)) {
			return Types.VARCHAR;
		}
		else if(others.contains(typeName)) {
			return Types.OTHER;
		}
		else {
			throw new UnsupportedOperationException(typeName);
		}

	}
}
