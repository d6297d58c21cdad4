package com.pelrerex.backup;

import com.clearspring.analytics.util.Lists;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * Represents Object to be passed into OlapJob for distributed execution
 * This class consists of backup jar information including a list of jar files
 * to be backed up and destination directory to store the backup jar
 */
public class BackupJar implements Externalizable {

    private List<String> jarFiles;
    private String destDir;

    public BackupJar() {}

    public BackupJar(List<String> jarFiles,
                     String destDir) {
        this.jarFiles = jarFiles;
        this.destDir = destDir;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A null list and an empty list are both written as a zero count, so after reading,
        // jarFiles is an empty list and never null.
        if (jarFiles == null || jarFiles.size() == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(jarFiles.size());
            for (int i = 0; i < jarFiles.size(); i++) {
                out.writeUTF(jarFiles.get(i));
            }
        }
        // This presence flag lets a null destDir survive the round trip. readExternal must read
        // the fields in this same order.
        out.writeBoolean(destDir != null);
        if (destDir != null) {
            out.writeUTF(destDir);
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        jarFiles = Lists.newArrayList();
        int size = in.readInt();
        for (int i = 0; i < size; ++i) {
            jarFiles.add(in.readUTF());
        }
        if (in.readBoolean()) {
            destDir = in.readUTF();
        }
    }

    public List<String> getJarFiles() {
        return jarFiles;
    }

    public String getDestDir() {
        return destDir;
    }
}
