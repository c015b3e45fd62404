/*
 * Checks how the query job turns requested columns, filter items and sort entries into rows. Most
 * tests load the same four people rows. ids() then queries only the id column sorted by id, so
 * each filter's effect shows as a list of ids. Other tests check that bad field names, operators,
 * brackets and sort modes throw IllegalArgumentException. A further test covers nested columns and
 * the #FINAL_ONLY flag.
 */
package kd.isc.iscb.platform.ck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.dc.e.Filter;

/** The select, where-clause and order-by rules that the query job rests on. */
class QueryRulesTest extends ClickHouseTestSupport {

    /**
     * Only Bob has a null score, and the names differ at their start, middle and end, so each
     * string compare picks a different set.
     */
    private static final String VALUES = "(1, 'Ann', 0.5), (2, 'Bob', NULL), (3, 'Cid', 2), (4, 'Dan', 3.5)";

    private static Map<String, Object> item(String column, String compare, Object value) {
        return row("filter_column", column, "filter_compare", compare, "filter_value", value);
    }

    private List<Object> ids(String table, Map<String, Object>... filter) {
        List<Object> ids = new ArrayList<>();
        Map<String, Object> requires = new HashMap<>(Collections.singletonMap("id", (Object) null));
        // The sort entry has no sort_mode; the results come back ascending, as the asserted lists
        // show.
        List<Map<String, String>> orderBy = Collections.singletonList(Collections.singletonMap("sort_field", "id"));
        for (Map<String, Object> r : ConnectorJobsTest.readAll(FACTORY.query(cn, table, requires, Arrays.asList(filter), orderBy))) {
            ids.add(r.get("id"));
        }
        return ids;
    }

    @Test
    void eachCompareKind() {
        String t = people(VALUES);
        // ENDS_WITH "n" matches Ann and Dan (ids 1 and 4), and NOT_ENDS_WITH gives the other two.
        assertEquals(Arrays.asList(3, 4), ids(t, item("id", ">=", "3")));
        assertEquals(Arrays.asList(1), ids(t, item("name", "STARTS_WITH", "A")));
        assertEquals(Arrays.asList(2), ids(t, item("name", "CONTAINS", "o")));
        assertEquals(Arrays.asList(1, 4), ids(t, item("name", "ENDS_WITH", "n")));
        assertEquals(Arrays.asList(2, 3, 4), ids(t, item("name", "NOT_STARTS_WITH", "A")));
        assertEquals(Arrays.asList(1, 3, 4), ids(t, item("name", "NOT_CONTAINS", "o")));
        assertEquals(Arrays.asList(2, 3), ids(t, item("name", "NOT_ENDS_WITH", "n")));
        // IS_NULL and IS_NOT_NULL ignore the value and split on Bob's null score.
        assertEquals(Arrays.asList(2), ids(t, item("score", "IS_NULL", null)));
        assertEquals(Arrays.asList(1, 3, 4), ids(t, item("score", "IS_NOT_NULL", null)));
    }

    @Test
    void inListsAndJsonText() {
        String t = people(VALUES);
        // IN takes a list that mixes numbers and numeric strings. NOT IN still works written in
        // lower case with a double space and given JSON array text.
        assertEquals(Arrays.asList(1, 3), ids(t, item("id", "IN", Arrays.asList(1, "3"))));
        assertEquals(Arrays.asList(2, 4), ids(t, item("id", "not  in", "[1,3]")));
    }

    @Test
    void bracketsLinksAndIgnoredItems() {
        String t = people(VALUES);
        // The first item opens a bracket and links to the next with OR, and the second closes it.
        // The third item then narrows (id=1 OR id=2) to Bob, leaving id 2.
        Map<String, Object> first = item("id", "=", 1);
        first.put("filter_left_bracket", "(");
        first.put("filter_link", "OR");
        Map<String, Object> second = item("id", "=", 2);
        second.put("filter_right_bracket", ")");
        assertEquals(Arrays.asList(2), ids(t, first, second, item("name", "=", "Bob")));
        // An item whose value is Filter.IGNORED is dropped, and so is an item on an unknown
        // column, leaving only id = 1.
        assertEquals(Arrays.asList(1), ids(t, item("id", "=", 1), item("id", "=", Filter.IGNORED)));
        assertEquals(Arrays.asList(1), ids(t, item("nope", "=", 1), item("id", "=", 1)));
    }

    @Test
    void badFieldOperatorBracketOrSortOrderIsRefused() {
        String t = people(VALUES);
        // A requested column name containing ';' is refused before any SQL runs.
        Map<String, Object> badField = new HashMap<>(Collections.singletonMap("id;drop", (Object) null));
        assertThrows(IllegalArgumentException.class,
                () -> FACTORY.query(cn, t, badField, Collections.emptyList(), Collections.emptyList()));
        assertThrows(IllegalArgumentException.class, () -> ids(t, item("id", "like", 1)));
        assertThrows(IllegalArgumentException.class, () -> ids(t, item("id", "between", Arrays.asList(1, 2))));
        Map<String, Object> bracket = item("id", "=", 1);
        bracket.put("filter_left_bracket", "()");
        assertThrows(IllegalArgumentException.class, () -> ids(t, bracket));
        Map<String, String> sort = new HashMap<>();
        sort.put("sort_field", "id");
        sort.put("sort_mode", "up");
        Map<String, Object> requires = new HashMap<>(Collections.singletonMap("id", (Object) null));
        assertThrows(IllegalArgumentException.class,
                () -> FACTORY.query(cn, t, requires, Collections.emptyList(), Collections.singletonList(sort)));
    }

    @Test
    void nestedFieldsAndFinalOnly() {
        // The table is a ReplacingMergeTree with merges stopped, so the two inserts of id 1 stay
        // as separate versions until FINAL is used.
        String t = table("id Int32, v Int32, n Nested(a Int32, b String)", "ReplacingMergeTree ORDER BY id");
        execute(cn, "SYSTEM STOP MERGES " + t);
        execute(cn, "INSERT INTO " + t + " VALUES (1, 1, [10], ['x'])");
        execute(cn, "INSERT INTO " + t + " VALUES (1, 2, [20, 30], ['y', 'z'])");
        Map<String, Object> requires = new HashMap<>();
        requires.put("v", null);
        // Requesting n with the map {a=null} selects only its sub-column n.a.
        requires.put("n", Collections.singletonMap("a", null));
        List<Map<String, String>> orderBy = Collections.singletonList(Collections.singletonMap("sort_field", "v"));
        assertEquals(2, ConnectorJobsTest.readAll(FACTORY.query(cn, t, requires, Collections.emptyList(), orderBy)).size());
        // With #FINAL_ONLY set, only the later version (v = 2) is returned, and its sub-column
        // comes back under "n.a" as a list.
        requires.put("#FINAL_ONLY", true);
        List<Map<String, Object>> rows = ConnectorJobsTest.readAll(FACTORY.query(cn, t, requires, Collections.emptyList(), orderBy));
        assertEquals(Collections.singletonList(row("v", 2, "n.a", Arrays.asList(20, 30))), rows);
    }
}
