/*
 * Room row for one scanned code in a project, holding its resolved name, scan count, optional
 * count limit, extra text, last scan time and a soft-delete flag.
 */
package io.fennovo.inventory.data.models;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

@Entity
public class Entry {

    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "project_id")
    public long projectId;
    public String code;
    public String refName;
    public int count;
    public int countTarget;
    public String extra;
    public Date lastScan;
    /**
     * Deleted rows stay in the table; Project.export selects only rows with deleted = 0, and
     * Project.insertAsNew can clear the flag again.
     */
    public boolean deleted;

    public Entry() {

    }

    @Override
    public String toString() {
        // A missing scan time prints as null.
        return code + " x" + count + " at " + lastScan + ", " + extra;
    }

    public Entry(String code, String refName, int count, String extra, Date lastScan) {
        this.code = code;
        this.refName = refName;
        this.count = count;
        this.extra = extra;
        this.lastScan = lastScan;
        // -1 means no limit: Project's count checks skip the target when it equals -1.
        this.countTarget = -1;
    }

    public Entry(String code, String refName, int count, int countTarget, String extra, Date lastScan){
        this.code = code;
        this.refName = refName;
        this.count = count;
        this.countTarget = countTarget;
        this.extra = extra;
        this.lastScan = lastScan;
    }
}
