/*
 * Checks ClickHouseTypeUtil.getDataType's answers for several JDBC type codes and ClickHouse type
 * names. It then checks, through the factory's query and write jobs, how Array, Decimal,
 * nested-array, UUID and Tuple columns are written and read back. A table with an
 * AggregateFunction column makes the query throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.ck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.ck.clickhouse.db.ClickHouseTypeUtil;
import kd.isc.iscb.util.db.DataTypeUtil;

/** ClickHouseTypeUtil's mapping, and the column types that reads and writes go through. */
class TypeMappingTest extends ClickHouseTestSupport {

    @Test
    void arrayPairOtherAndUnknownCodes() {
        // The arguments are a JDBC type code, two zeros and the ClickHouse type name; Array(UInt8)
        // maps to Array(IntegerType).
        assertEquals("Array(IntegerType)", ClickHouseTypeUtil.getDataType(Types.ARRAY, 0, 0, "Array(UInt8)").toString());
        // Under the ARRAY code, a Map type gives Tuple, with or without a space after the comma.
        assertEquals("Tuple", ClickHouseTypeUtil.getDataType(Types.ARRAY, 0, 0, "Map(String,Int64)").toString());
        assertEquals("AggregateFunction(sum, Int32)",
                ClickHouseTypeUtil.getDataType(Types.OTHER, 0, 0, "AggregateFunction(sum, Int32)").toString());
        assertEquals("Tuple", ClickHouseTypeUtil.getDataType(Types.ARRAY, 0, 0, "Map(String, Int64)").toString());
        // The BOOLEAN and STRUCT codes decide the result whatever the name is.
        assertSame(DataTypeUtil.BOOLEAN_TYPE, ClickHouseTypeUtil.getDataType(Types.BOOLEAN, 0, 0, "UInt8"));
        assertSame(DataTypeUtil.UNKNOWN_TYPE, ClickHouseTypeUtil.getDataType(Types.STRUCT, 0, 0, "UInt8"));
        // Under the ARRAY code, Array(Date) is refused.
        assertThrows(UnsupportedOperationException.class, () -> ClickHouseTypeUtil.getDataType(Types.ARRAY, 0, 0, "Array(Date)"));
    }

    @Test
    void arraysAreWrittenAndReadBack() {
        String t = table("id Int32, tags Array(Int32)", "MergeTree ORDER BY id");
        // Elements may mix numbers and numeric strings, and batch writes also accept JSON array
        // text, including "[]" for an empty array.
        FACTORY.doBizAction(cn, t, row("id", 1, "tags", Arrays.asList(1, "2")), judge("id"), Collections.singletonList("_INSERT"), "user");
        FACTORY.doBatchBizAction(cn, t, Arrays.asList(row("id", 2, "tags", Arrays.asList(3))), "id", judge("id"), "_INSERT", "user");
        FACTORY.doBatchBizAction(cn, t, Arrays.asList(row("id", 3, "tags", "[4, 5]"), row("id", 4, "tags", "[]")), "id", judge("id"), "_INSERT", "user");
        Map<String, Object> requires = new HashMap<>();
        requires.put("id", null);
        requires.put("tags", null);
        List<Map<String, String>> orderBy = Collections.singletonList(Collections.singletonMap("sort_field", "id"));
        // Arrays read back as lists, and the empty array as an empty list.
        assertEquals(Arrays.asList(row("id", 1, "tags", Arrays.asList(1, 2)), row("id", 2, "tags", Arrays.asList(3)),
                row("id", 3, "tags", Arrays.asList(4, 5)), row("id", 4, "tags", Collections.emptyList())),
                ConnectorJobsTest.readAll(FACTORY.query(cn, t, requires, Collections.emptyList(), orderBy)));
    }

    @Test
    void arraysOfParameterizedTypesAndOfArraysAreRead() {
        // Arrays of a parameterized type and arrays of arrays are both read.
        String t = table("id Int32, d Array(Decimal(10, 2)), n Array(Array(Int32))", "MergeTree ORDER BY id");
        execute(cn, "INSERT INTO " + t + " VALUES (1, [1.5], [[1, 2], [3]])");
        Map<String, Object> requires = new HashMap<>();
        requires.put("d", null);
        requires.put("n", null);
        // The Decimal element compares equal to 1.5, and the nested array reads as a list of
        // lists.
        assertEquals(Collections.singletonList(row("d", Arrays.asList(1.5), "n", Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3)))),
                ConnectorJobsTest.readAll(FACTORY.query(cn, t, requires, Collections.emptyList(), Collections.emptyList())));
    }

    @Test
    void otherTypesReadAsTextAndUnsupportedOnesAreRefused() {
        String t = table("id Int32, u UUID, pair Tuple(Int32, String)", "MergeTree ORDER BY id");
        // The UUID reads back as its text, and the Tuple as ClickHouse's text form "(7,'x')".
        execute(cn, "INSERT INTO " + t + " VALUES (1, '61f0c404-5cb3-11e7-907b-a6006ad3dba0', (7, 'x'))");
        Map<String, Object> requires = new HashMap<>();
        requires.put("u", null);
        requires.put("pair", null);
        assertEquals(Collections.singletonList(row("u", "61f0c404-5cb3-11e7-907b-a6006ad3dba0", "pair", "(7,'x')")),
                ConnectorJobsTest.readAll(FACTORY.query(cn, t, requires, Collections.emptyList(), Collections.emptyList())));
        String agg = table("id Int32, total AggregateFunction(sum, Int32)", "AggregatingMergeTree ORDER BY id");
        // The same requires map is reused; querying the table with an AggregateFunction column
        // throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> FACTORY.query(cn, agg, requires, Collections.emptyList(), Collections.emptyList()));
    }
}
