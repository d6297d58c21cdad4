package com.pelrerex.hbase;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.Service;
import com.pelrerex.access.HConfiguration;
import com.pelrerex.coprocessor.SpliceMessage;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.CoprocessorService;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.ipc.ServerRpcController;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.Store;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.util.FSUtils;

/**
 * Stand-in for the database's region server side of a backup, loaded on every region through
 * hbase.coprocessor.region.classes.
 *
 * prepareBackup flushes the region and reports it ready unless it is closing or closed. After each
 * flush of a table in the database's namespace, the new HFile is recorded for incremental backups
 * as an empty marker of the same name under rootDir/backup/data/<namespace>/<table>/<region>/V,
 * beside the region's .regioninfo.
 */
public class BackupEndpointObserver extends BaseRegionObserver implements CoprocessorService {

    private Region region;

    private final SpliceMessage.BackupCoprocessorService service = new SpliceMessage.BackupCoprocessorService() {
        @Override
        public void prepareBackup(RpcController controller, SpliceMessage.PrepareBackupRequest request,
                                  RpcCallback<SpliceMessage.PrepareBackupResponse> done) {
            boolean ready = false;
            try {
                region.flush(true);
                ready = !region.isClosing() && !region.isClosed();
            } catch (IOException e) {
                ((ServerRpcController) controller).setFailedOn(e);
            }
            done.run(SpliceMessage.PrepareBackupResponse.newBuilder().setReadyForBackup(ready).build());
        }
    };

    @Override
    public void start(CoprocessorEnvironment env) throws IOException {
        region = ((RegionCoprocessorEnvironment) env).getRegion();
    }

    @Override
    public Service getService() {
        return service;
    }

    @Override
    public void postFlush(ObserverContext<RegionCoprocessorEnvironment> c, Store store, StoreFile resultFile) throws IOException {
        HRegionInfo regionInfo = c.getEnvironment().getRegionInfo();
        String namespace = regionInfo.getTable().getNamespaceAsString();
        if (resultFile == null || !namespace.equals(HConfiguration.getConfiguration().getNamespace())) {
            return;
        }
        FileSystem fs = resultFile.getPath().getFileSystem(c.getEnvironment().getConfiguration());
        Path backupRoot = new Path(FSUtils.getRootDir(c.getEnvironment().getConfiguration()), "backup");
        Path tableDir = FSUtils.getTableDir(backupRoot, regionInfo.getTable());
        Path regionDir = new Path(tableDir, regionInfo.getEncodedName());
        if (!fs.exists(regionDir)) {
            HRegionFileSystem.createRegionOnFileSystem(c.getEnvironment().getConfiguration(), fs, tableDir, regionInfo);
        }
        fs.createNewFile(new Path(new Path(regionDir, store.getFamily().getNameAsString()), resultFile.getPath().getName()));
    }
}
