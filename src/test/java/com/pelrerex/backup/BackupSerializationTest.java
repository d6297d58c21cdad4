/*
 * Checks that backup descriptions come back intact after Java object serialization. Each value is
 * written into a byte buffer and read back, so whatever the classes write must read back to equal
 * values. BackupPartition is compared field by field and through toString, and its getClone is
 * expected to share list instances with the original. BackupJar is checked with real values and
 * with nulls.
 */
package com.pelrerex.backup;

import com.pelrerex.backup.hbase.BackupPartition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Backup descriptions shipped between processes.
 */
public class BackupSerializationTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the stream before the bytes are taken, which flushes its
        // buffered data; reading earlier could meet a truncated stream.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void backupPartitionSurvivesRoundTripAndCloneSharesFileLists() throws Exception {
        // Only the type, the table name and the trailing 42, which getSize must return after the
        // trip, are asserted one by one; the other flags are covered only through toString.
        BackupPartition partition = new BackupPartition(Backup.OperationType.RESTORE, new HTableDescriptor(TableName.valueOf("splice:t")),
                "region", Bytes.toBytes("a"), new byte[0], true, "/backup/t", true, false, true, 42);
        // The backup file is added through the returned list and the restore file through a
        // setter, so both ways of filling a list must survive the trip.
        partition.getBackupFiles().add("/backup/t/region/V/f");
        partition.setRestoreFiles(Arrays.asList("/backup/t/region/V/g"));
        partition.setBeginTimestamp(7);

        BackupPartition copy = roundTrip(partition);

        assertEquals(Backup.OperationType.RESTORE, copy.type);
        // Equal toString output covers fields that the single asserts below do not name.
        assertEquals(partition.toString(), copy.toString());
        // "splice:t" carries the namespace that SConfiguration returns, so the full name keeps it.
        assertEquals("splice:t", copy.getFullTableName());
        assertEquals(partition.getBackupFiles(), copy.getBackupFiles());
        assertEquals(partition.getRestoreFiles(), copy.getRestoreFiles());
        assertEquals(7, copy.getBeginTimestamp());
        assertEquals(42, copy.getSize());

        // getClone is expected to share the list instances, so a file added through the clone also
        // shows in the original.
        BackupPartition clone = partition.getClone();
        assertSame(partition.getBackupFiles(), clone.getBackupFiles());
        assertSame(partition.getSqlStates(), clone.getSqlStates());
    }

    @Test
    public void backupJarSurvivesRoundTrip() throws Exception {
        BackupJar jar = roundTrip(new BackupJar(Arrays.asList("a.jar", "b.jar"), "/backup"));
        assertEquals(Arrays.asList("a.jar", "b.jar"), jar.getJarFiles());
        assertEquals("/backup", jar.getDestDir());

        // With nulls, the test expects the jar list to come back empty while the destination stays
        // null.
        BackupJar empty = roundTrip(new BackupJar(null, null));
        assertEquals(Collections.emptyList(), empty.getJarFiles());
        assertNull(empty.getDestDir());
    }
}
