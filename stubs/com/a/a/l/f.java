// Stand-in for the phone runtime's RecordStore (MIDP javax.microedition.rms.RecordStore): c = openRecordStore,
// f = addRecord, a = setRecord, bk = getRecord, fu = getNumRecords, fw = getNextRecordID, ft = closeRecordStore.
// Each store is a file in the folder the system property "rms.dir" names (default ~/.phone-rpg/rms), rewritten on
// every change, so records outlive the process. Record ids start at 1.
package com.a.a.l;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class f {
    private static final Map<String, f> OPEN = new HashMap<>();

    private final String name;
    private final File file;
    private final TreeMap<Integer, byte[]> records = new TreeMap<>();
    private int nextId = 1;
    private int opens;

    private f(String name, File file) throws IOException {
        this.name = name;
        this.file = file;
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                nextId = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    int id = in.readInt();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    records.put(id, data);
                }
            }
        } else {
            save();
        }
    }

    /** openRecordStore(name, createIfNecessary): the same store for each open of one name until its last close. */
    public static f c(String name, boolean create) throws IOException {
        synchronized (f.class) {
            f store = OPEN.get(name);
            if (store == null) {
                File dir = new File(System.getProperty("rms.dir", System.getProperty("user.home") + "/.phone-rpg/rms"));
                File file = new File(dir, URLEncoder.encode(name, StandardCharsets.UTF_8) + ".rms");
                if (!file.exists() && !create) {
                    throw new IOException("record store not found: " + name);
                }
                store = new f(name, file);
                OPEN.put(name, store);
            }
            store.opens++;
            return store;
        }
    }

    /** addRecord: returns the new record's id. */
    public int f(byte[] data, int offset, int length) throws IOException {
        synchronized (f.class) {
            open();
            int id = nextId++;
            records.put(id, data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length));
            save();
            return id;
        }
    }

    /** setRecord. */
    public void a(int id, byte[] data, int offset, int length) throws IOException {
        synchronized (f.class) {
            open();
            record(id);
            records.put(id, data == null ? new byte[0] : Arrays.copyOfRange(data, offset, offset + length));
            save();
        }
    }

    /** getRecord: a copy of the record's data, null when it has none. */
    public byte[] bk(int id) throws IOException {
        synchronized (f.class) {
            open();
            byte[] data = record(id);
            return data.length == 0 ? null : data.clone();
        }
    }

    /** getNumRecords. */
    public int fu() throws IOException {
        synchronized (f.class) {
            open();
            return records.size();
        }
    }

    /** getNextRecordID. */
    public int fw() throws IOException {
        synchronized (f.class) {
            open();
            return nextId;
        }
    }

    /** closeRecordStore: the store closes at the last close of its opens. */
    public void ft() throws IOException {
        synchronized (f.class) {
            open();
            if (--opens == 0) {
                OPEN.remove(name);
            }
        }
    }

    private void open() throws IOException {
        if (opens == 0) {
            throw new IOException("record store not open: " + name);
        }
    }

    private byte[] record(int id) throws IOException {
        byte[] data = records.get(id);
        if (data == null) {
            throw new IOException("invalid record id " + id);
        }
        return data;
    }

    private void save() throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(nextId);
            out.writeInt(records.size());
            for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
                out.writeInt(record.getKey());
                out.writeInt(record.getValue().length);
                out.write(record.getValue());
            }
        }
    }
}
