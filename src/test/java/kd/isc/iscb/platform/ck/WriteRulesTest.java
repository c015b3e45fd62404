/*
 * Checks the rules the write jobs keep. Save chooses insert or update row by row from the judge
 * fields, and judge keys given as another number type still match. Update leaves the sorting-key
 * column alone, and missing values get type defaults. Unknown judge fields, unknown actions and
 * bad script arguments are refused, and a refused write leaves the table as it was.
 */
package kd.isc.iscb.platform.ck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/** Judge fields, save's choice, defaults for missing values, and what the writes refuse. */
class WriteRulesTest extends ClickHouseTestSupport {

    @Test
    void batchSaveWithSeveralJudgeFieldsChoosesRowByRow() {
        // The table starts with the single row (1, 'a', 1).
        String t = people("(1, 'a', 1)");
        // Judging on id and name, (1, 'a') matches the existing row and is updated, while (1, 'z')
        // matches nothing and is inserted.
        List<Response> saved = FACTORY.doBatchBizAction(cn, t,
                Arrays.asList(row("id", 1, "name", "a", "score", 5.0), row("id", 1, "name", "z", "score", 6.0)),
                "id", judge("id", "name"), "_SAVE", "user");
        assertEquals(Arrays.asList(SaveDataType.INSERT, SaveDataType.UPDATE), types(saved));
        assertEquals(Arrays.asList("1|a|5.0", "1|z|6.0"), rows("SELECT * FROM " + t + " ORDER BY name"));
    }

    @Test
    void batchSaveWithOneJudgeFieldMatchesKeysGivenAsAnotherType() {
        String t = table("id Int64, name String", "MergeTree ORDER BY id");
        execute(cn, "INSERT INTO " + t + " VALUES (3, 'old')");
        // The Int64 key is given as Integer values, yet id 3 still matches the existing row and is
        // updated, while id 6 is inserted.
        List<Response> saved = FACTORY.doBatchBizAction(cn, t,
                Arrays.asList(row("id", 3, "name", "three"), row("id", 6, "name", "six")),
                "id", judge("id"), "_SAVE", "user");
        assertEquals(Arrays.asList(SaveDataType.INSERT, SaveDataType.UPDATE), types(saved));
        assertEquals(Arrays.asList("3|three", "6|six"), rows("SELECT * FROM " + t + " ORDER BY id"));
    }

    @Test
    void updateByAnotherJudgeFieldLeavesTheKeyColumnOut() {
        String t = people("(1, 'a', 1)");
        // The row is matched by name while also carrying id, the sorting key; the update succeeds
        // and only score changes.
        FACTORY.doBizAction(cn, t, row("id", 1, "name", "a", "score", 2.0), judge("name"), Collections.singletonList("_UPDATE"), "user");
        assertEquals(Arrays.asList("1|a|2.0"), rows("SELECT * FROM " + t));
    }

    @Test
    void judgeFieldThatIsNotAColumnIsRefused() {
        String t = people("(1, 'a', 1)");
        // Each job, single or batch, refuses a judge field that is not a column and names it in
        // the message.
        IscBizException e = assertThrows(IscBizException.class, () -> FACTORY.doBizAction(cn, t, row("id", 1),
                judge("nope"), Collections.singletonList("_DELETE"), "user"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        e = assertThrows(IscBizException.class, () -> FACTORY.doBatchBizAction(cn, t, Arrays.asList(row("id", 1)),
                "id", judge("nope"), "_DELETE", "user"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        e = assertThrows(IscBizException.class, () -> FACTORY.doBizAction(cn, t, row("id", 1, "name", "b"),
                judge("nope"), Collections.singletonList("_SAVE"), "user"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        e = assertThrows(IscBizException.class, () -> FACTORY.doBatchBizAction(cn, t, Arrays.asList(row("id", 1, "name", "b")),
                "id", judge("nope"), "_UPDATE", "user"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        // None of the refused calls changed the table; Float64 1 reads back as 1.0.
        assertEquals(Arrays.asList("1|a|1.0"), rows("SELECT * FROM " + t));
    }

    @Test
    void missingValuesGetTypeDefaultsOrNull() {
        String t = table("id Int32, name String, big Int64, amount Decimal(10, 2), score Nullable(Float64)", "MergeTree ORDER BY id");
        // Only id is given, so the String, Int64 and Decimal columns get the defaults shown in the
        // expected row, and the Nullable score stays null.
        FACTORY.doBizAction(cn, t, row("id", 1), judge("id"), Collections.singletonList("_INSERT"), "user");
        assertEquals(Arrays.asList("1| |0|0.00|null"), rows("SELECT * FROM " + t));
    }

    @Test
    void unknownActionIsRefused() {
        String t = people(null);
        // An action name the jobs do not know is refused, both single and batch.
        assertThrows(UnsupportedOperationException.class, () -> FACTORY.doBizAction(cn, t, row("id", 1), judge("id"),
                Collections.singletonList("_MERGE"), "user"));
        assertThrows(UnsupportedOperationException.class, () -> FACTORY.doBatchBizAction(cn, t, Arrays.asList(row("id", 1)),
                "id", judge("id"), "_MERGE", "user"));
    }

    @Test
    void scriptFunctionsRefuseOtherDataSourcesAndBadData() {
        String t = people(null);
        // Every script function refuses a first argument that is not a ClickHouse wrapper; the
        // function name is the assertion message.
        for (String function : Arrays.asList("insert", "update", "save", "delete", "query", "reader")) {
            assertThrows(IscBizException.class, () -> Script.call(function, "not ClickHouse", t, row("id", 1), Arrays.asList("id")),
                    function);
        }
        for (String function : Arrays.asList("insert", "update", "save", "delete")) {
            // The write functions refuse data that is a String rather than a row map or a list of
            // them.
            assertThrows(IscBizException.class, () -> Script.call(function, cn, t, "id=1", Arrays.asList("id")), function);
        }
    }
}
