/*
 * Describes one table column built from a metadata row that supplies COLUMN_NAME, TYPE_NAME,
 * DATA_TYPE, size, digits, nullability and remarks. init picks two codes: sqlType, reported by
 * getSqlType, and a separate code passed to ClickHouseTypeUtil.getDataType to choose the DataType.
 * toSqlParam, narrow and unwrap all route values through that DataType.
 */
package kd.isc.iscb.platform.ck.clickhouse.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.StringType;

public class ClickHouseColumn {
	private int index;
	private int sqlType;
	private int orginalSqlType;
	private String binding;
	private DataType dataType;
	private String name;
	private boolean pk = false;
	private boolean nullable;
	private int precision;
	private int scale;
	private String realName;
	private String remark;

	public ClickHouseColumn(ResultSet rs, int index, char quot) throws SQLException {
		String name = D.s(rs.getObject("COLUMN_NAME"));
		// The name is wrapped in the quote character on both sides and interned; getRealName
		// strips these two characters back off.
		this.binding = (quot + name + quot).intern();
		this.name = name;
		this.index = index;
		this.nullable = D.x(rs.getObject("IS_NULLABLE"));
		this.precision = D.i(rs.getObject("COLUMN_SIZE"));
		this.scale = D.i(rs.getObject("DECIMAL_DIGITS"));
		// orginalSqlType keeps the reported DATA_TYPE, while init may rewrite sqlType.
		this.orginalSqlType = this.sqlType = D.i(rs.getObject("DATA_TYPE"));
		String type_name = D.s(rs.getObject("TYPE_NAME"));
		//结构体类型需要转换
		init(type_name);
		this.remark = D.s(rs.getString("REMARKS"));
	}

	private void init(String type_name) {
		// dbType chooses the DataType and sqlType is reported. For example, NVARCHAR2 gives
		// sqlType VARCHAR and dbType NVARCHAR, so the DataType is StringType(precision, true).
		int dbType = sqlType;
		if (sqlType == Types.OTHER) {
			if ("NCLOB".equalsIgnoreCase(type_name)) {
				sqlType = Types.CLOB;
				dbType = Types.NCLOB;
			} else if ("NVARCHAR2".equalsIgnoreCase(type_name)) {
				sqlType = Types.VARCHAR;
				dbType = Types.NVARCHAR;
			} else if ("ROWID".equalsIgnoreCase(type_name)) {
				sqlType = Types.ROWID;
				dbType = Types.BINARY;
			} else if ("NCHAR".equalsIgnoreCase(type_name)) {
				sqlType = Types.VARCHAR;
				dbType = Types.NCHAR;
			} else if ("IPv4".equalsIgnoreCase(type_name)||"IPv6".equalsIgnoreCase(type_name)||"UUID".equalsIgnoreCase(type_name)||type_name.contains("Tuple")) {
				sqlType = Types.VARCHAR;
				dbType = Types.NVARCHAR;
			} else {
				throw new UnsupportedOperationException(type_name);
			}
		} else if (sqlType == Types.CHAR && "uniqueidentifier".equalsIgnoreCase(type_name)) {
			// A CHAR column named "uniqueidentifier" gets a fixed 36-length non-Unicode string
			// type and skips getDataType.
			this.dataType = new StringType(36, false);
		}
		if (this.dataType == null) {
			this.dataType = ClickHouseTypeUtil.getDataType(dbType, precision, scale, type_name);
		}
		// This runs after the DataType is chosen, so an NCLOB column still gets the Unicode
		// large-string type while reporting sqlType VARCHAR.
		if (sqlType == Types.CLOB) {
			sqlType = Types.VARCHAR;
		} else if (sqlType == Types.NCLOB) {
			sqlType = Types.NVARCHAR;
		}
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPrimaryKey() {
		return pk;
	}

	/**
	 * pk starts false and changes only through this setter.
	 */
	public void setPrimaryKey(boolean primaryKey) {
		this.pk = primaryKey;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public int getOrginalSqlType() {
		return orginalSqlType;
	}

	public Object toSqlParam(Object value) {
		// A value that narrows to null is returned as null without forSave; for example, "[1, 2]"
		// on an array column narrows to a TypedArray and is saved as an Object[].
		Object inner = this.dataType.narrow(value);
		return inner == null ? null : this.dataType.forSave(inner);
	}

	public String getRealName() {
		String realName = this.realName;
		if (realName == null) {
			// Drops the first and last character of binding, which are the quote characters, and
			// caches the result in realName.
			this.realName = realName = binding.substring(1, binding.length() - 1);
		}
		return realName;
	}

	public String getBinding() {
		return binding;
	}

	@Override
	public String toString() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	public Object narrow(Object input) {
		return this.dataType.narrow(input);
	}

	public Object unwrap(Object value) {
		// Skips narrow, so the value must already be in the DataType's inner form.
		return this.dataType.forSave(value);
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	public String getRemark() {
		return remark;
	}
}
