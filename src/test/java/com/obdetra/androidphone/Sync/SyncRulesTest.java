/*
 * Tests the sync layer without any screen. SyncParser turns a pull reply into a revision and a
 * list of SyncCommandDTO. The conflict solvers give verdicts, as SyncConflictMergeResultFlags
 * bits, when a local (commit) command and a server (update) command touch the same object. The
 * base SyncCommitConflictsSolver and the app's ObdeTraSyncConflictsSolver are run on the same
 * inputs to show where they differ. The ordering of incoming commands by
 * ObdeTraManager_Sync.sortUpdateSyncCommands is also checked. The commands are built so that only
 * the command id, data type and XML change from case to case.
 */
package com.obdetra.androidphone.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obdetra.libmoneywiz.Core.ObdeTraManager.ObdeTraManager_Sync;
import com.obdetra.libmoneywiz.libSyncEverything.ObdeTraSyncConflictsSolver;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommandDTO;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommitConflictsSolver;
import com.obdetra.libmoneywiz.libSyncEverything.SyncCommitConflictsSolver.SyncConflictMergeResultFlags;
import com.obdetra.libmoneywiz.libSyncEverything.SyncParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The pull parser and the rules that settle a local change meeting a server change of the same object. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    /**
     * Every command from this helper has object type 3 and GID "gid-1", so any two of them name
     * the same object and can conflict. In these tests command id 0 is a create, 1 an update and 2
     * a delete, and data type 0 is a full object while 1 is a diff.
     */
    private static SyncCommandDTO command(int commandId, int dataType, String xml) {
        return new SyncCommandDTO(0, 0, commandId, 3, "gid-1", dataType, xml, null);
    }

    @Test
    public void parserReadsCommandsAndTheHighestRevision() {
        // The reply holds two items with revisions 7 and 9. Each item's inner Data element carries
        // the payload text, and the parser keeps that text unchanged.
        String pull = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><Status>0</Status><Data>"
                + "<item><RevisionId>7</RevisionId><SyncCommand>1</SyncCommand><OrderId>4</OrderId><CommandType>0</CommandType>"
                + "<DataType>3</DataType><GID>a-1</GID><Data>QUJD</Data></item>"
                + "<item><RevisionId>9</RevisionId><SyncCommand>2</SyncCommand><OrderId>5</OrderId><CommandType>0</CommandType>"
                + "<DataType>6</DataType><GID>b-2</GID><Data>REVG</Data></item></Data></xml>";
        // The reply is handed over as UTF-8 bytes, matching the encoding the XML header declares.
        HashMap<String, Object> result = new SyncParser().parseSyncUpdateDataXMLoAuth(pull.getBytes(StandardCharsets.UTF_8));

        // The revision returned is the highest RevisionId among the items, 9 rather than the
        // last-read or first-read value, and it comes back as a String.
        assertEquals("9", result.get(SyncParser.SYNC2_PARSER_DICT_KEY_REVISION));
        @SuppressWarnings("unchecked")
        List<SyncCommandDTO> commands = (List<SyncCommandDTO>) result.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY);
        assertEquals(2, commands.size());
        // the command is read from SyncCommand, not from CommandType
        assertEquals(1, commands.get(0).commandId);
        assertEquals(2, commands.get(1).commandId);
        // OrderId 4 is read into order, and DataType 6 is read into objectType, not into
        // objectDataType.
        assertEquals(4, commands.get(0).order);
        assertEquals(6, commands.get(1).objectType);
        assertEquals("b-2", commands.get(1).objectGID);
        // The payload is compared as the raw text of the element.
        assertEquals("QUJD", commands.get(0).objectDataXML);
    }

    @Test
    public void parserGivesNullForBrokenXmlAndNoCommandsForAnEmptyPull() {
        // The item element is never closed, so the whole parse yields null instead of a partial
        // map.
        assertNull(new SyncParser().parseSyncUpdateDataXMLoAuth("<xml><item><GID>x</item>".getBytes(StandardCharsets.UTF_8)));

        HashMap<String, Object> empty = new SyncParser().parseSyncUpdateDataXMLoAuth(
                "<xml><Status>0</Status></xml>".getBytes(StandardCharsets.UTF_8));
        // With no items, the revision falls back to "-1" and the command list is still present but
        // empty.
        assertEquals("-1", empty.get(SyncParser.SYNC2_PARSER_DICT_KEY_REVISION));
        assertTrue(((List<?>) empty.get(SyncParser.SYNC_PARSER_DICT_KEY_COMMANDS_ARRAY)).isEmpty());
    }

    @Test
    public void localCreateGivesWayToTheServerOnlyInTheAppSolver() {
        // Two creates of the same object that differ only in the name.
        SyncCommandDTO local = command(0, 0, "<objectData><name>A</name></objectData>");
        SyncCommandDTO server = command(0, 0, "<objectData><name>B</name></objectData>");

        // The base solver keeps the local create and drops the server's create. The app's solver
        // does the reverse, and it also drops a local create when it meets a server update.
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted,
                new SyncCommitConflictsSolver().solveConflictCommitCreate_updateCreate(local, server));
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted,
                new ObdeTraSyncConflictsSolver().solveConflictCommitCreate_updateCreate(local, server));
        // command(1, …) reuses the server's XML as an update, so only the command kind changes
        // from the previous line.
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted,
                new ObdeTraSyncConflictsSolver().solveConflictCommitCreate_updateUpdate(local, command(1, 0, server.objectDataXML)));
    }

    /** The app's solver with one local and one server command, prepared as a sync prepares it. */
    static ObdeTraSyncConflictsSolver solverFor(SyncCommandDTO local, SyncCommandDTO server) {
        ObdeTraSyncConflictsSolver solver = new ObdeTraSyncConflictsSolver();
        // The commands are copied into ArrayList because List.of gives an immutable list.
        // prepearToSolveConflicts is called after both lists are set, as these tests do before any
        // solve call.
        solver.commitCommands = new ArrayList<>(List.of(local));
        solver.updateCommands = new ArrayList<>(List.of(server));
        solver.prepearToSolveConflicts();
        return solver;
    }

    @Test
    public void localDiffIsMergedIntoTheServerUpdate() {
        // The local data type 1 marks a diff carrying only the changed name, and the server's data
        // type 0 is the full object with info and two tag elements.
        SyncCommandDTO local = command(1, 1, "<objectData><name>Pocket</name></objectData>");
        SyncCommandDTO server = command(1, 0, "<objectData><name>Purse</name><info>kept</info><tag>home</tag><tag>food</tag></objectData>");
        ObdeTraSyncConflictsSolver solver = solverFor(local, server);

        int result = solver.solveConflictCommitUpdate_updateUpdate(local, server);

        // Both commands are changed rather than dropped. The local name replaces the server's, the
        // server's other elements stay, and the local command becomes a full object (type 0).
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandChanged
                | SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandChanged, result);
        assertEquals(0, local.objectDataType);
        assertTrue(local.objectDataXML, local.objectDataXML.contains("Pocket") && local.objectDataXML.contains("kept"));
        // The server's old name "Purse" must not survive alongside the local "Pocket".
        assertTrue(!local.objectDataXML.contains("Purse"));
        // repeated elements keep their text
        assertTrue(local.objectDataXML, local.objectDataXML.contains(">home</tag>") && local.objectDataXML.contains(">food</tag>"));
        // The server command is rewritten to the same merged text, so applying either command
        // gives the same object.
        assertEquals(local.objectDataXML, server.objectDataXML);
    }

    @Test
    public void fullLocalUpdateWinsAndDeletesDecide() {
        // Both sides send full updates (data type 0), and the local one wins: the server update is
        // deleted and the local command is left as it is.
        SyncCommandDTO local = command(1, 0, "<objectData><name>Pocket</name></objectData>");
        SyncCommandDTO server = command(1, 0, "<objectData><name>Purse</name></objectData>");
        ObdeTraSyncConflictsSolver solver = solverFor(local, server);

        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted,
                solver.solveConflictCommitUpdate_updateUpdate(local, server));
        // an object deleted on the server drops the local update; deleted on both sides drops both
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted,
                solver.solveConflictCommitUpdate_updateDelete(local, command(2, 0, "")));
        // When both sides delete, the two flags are ORed, so both commands are dropped.
        assertEquals(SyncConflictMergeResultFlags.SyncConflictMergeResultCommitCommandDeleted
                        | SyncConflictMergeResultFlags.SyncConflictMergeResultUpdateCommandDeleted,
                solver.solveConflictCommitDelete_updateDelete(command(2, 0, ""), command(2, 0, "")));
    }

    @Test
    public void scheduledCommandsMoveBeforeTransactionsOnceAndDeletesStay() {
        // The second argument counts 1, 2, 3. Object type 1 is the transaction and 19 the
        // scheduled item, and the third command is a delete (command id 2) of that same scheduled
        // item "s-1".
        SyncCommandDTO transaction = new SyncCommandDTO(1, 1, 0, 1, "t-1", 0, "<objectData></objectData>", null);
        SyncCommandDTO scheduled = new SyncCommandDTO(1, 2, 0, 19, "s-1", 0, "<objectData></objectData>", null);
        SyncCommandDTO deleted = new SyncCommandDTO(1, 3, 2, 19, "s-1", 0, "", null);

        // The input order is transaction, scheduled, delete, passed in a mutable ArrayList.
        List<SyncCommandDTO> sorted = ObdeTraManager_Sync.sortUpdateSyncCommands(new ArrayList<>(List.of(transaction, scheduled, deleted)));

        // Size 3 shows the move neither duplicated nor lost a command.
        assertEquals(3, sorted.size());
        // The scheduled create is moved ahead of the transaction, but the delete of the same item
        // keeps its place at the end.
        assertSame(scheduled, sorted.get(0));
        assertSame(transaction, sorted.get(1));
        assertSame(deleted, sorted.get(2));
    }
}
