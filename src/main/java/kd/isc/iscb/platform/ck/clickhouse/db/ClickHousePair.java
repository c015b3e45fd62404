/*
 * Data type that passes values through narrow unchanged and reports its name as "Tuple"; the key
 * and value types given to the constructor are not stored.
 */
package kd.isc.iscb.platform.ck.clickhouse.db;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;

public class ClickHousePair extends AbstractSimpleDataType {

	public ClickHousePair(DataType keyType,DataType valueType) {
	}

	@Override
	public Object narrow(Object outerValue) {
		return outerValue;
	}

	@Override
	public String toString() {
		return "Tuple";
	}


}
