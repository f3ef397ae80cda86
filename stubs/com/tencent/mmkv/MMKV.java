// Stand-in for Tencent MMKV (com.tencent.mmkv.MMKV), whose native core cannot load on a JVM: a small
// file-backed key-value store of strings. Each instance is one file <root>/<mmapID> holding an
// append-only log of records (a write or a removal). actualSize() is the length of that log,
// totalSize() the space it takes in whole 4 KiB pages, and trim() rewrites the log with the live
// entries only. A file whose last record is cut short goes to the registered MMKVHandler, which
// chooses to discard the file or keep what could be read. There is no native library, so the
// LibLoader given to initialize is not called; there is one process, so the mode is not used, and
// no caller passes a crypt key, so none is applied.
package com.tencent.mmkv;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final int PAGE_SIZE = 4096;
    private static final byte PUT = 1;
    private static final byte REMOVE = 0;

    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static MMKVHandler handler;
    private static final Map<String, MMKV> opened = new HashMap<>();

    private final String mmapID;
    private final File file;
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private long actualSize;

    public static String initialize(Context context) {
        return initialize(context, null);
    }

    public static synchronized String initialize(Context context, LibLoader loader) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        rootDir = dir.getAbsolutePath();
        return rootDir;
    }

    public static synchronized String getRootDir() {
        return rootDir;
    }

    public static synchronized void registerHandler(MMKVHandler mmkvHandler) {
        handler = mmkvHandler;
    }

    public static MMKV mmkvWithID(String mmapID, int mode) {
        return mmkvWithID(mmapID, mode, null, null);
    }

    /** One instance per file in the process, as MMKV keeps them. */
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey, String rootPath) {
        if (rootDir == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        File dir = new File(rootPath != null ? rootPath : rootDir);
        File file = new File(dir, mmapID);
        MMKV kv = opened.get(file.getAbsolutePath());
        if (kv == null) {
            dir.mkdirs();
            kv = new MMKV(mmapID, file);
            opened.put(file.getAbsolutePath(), kv);
        }
        return kv;
    }

    private MMKV(String mmapID, File file) {
        this.mmapID = mmapID;
        this.file = file;
        load();
    }

    private void load() {
        byte[] data;
        try {
            data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "load", "fail to read " + file + ": " + e);
            data = new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int good = 0;
        try {
            while (buffer.hasRemaining()) {
                byte op = buffer.get();
                String key = readString(buffer);
                if (op == PUT) {
                    values.put(key, readString(buffer));
                } else if (op == REMOVE) {
                    values.remove(key);
                } else {
                    throw new BufferUnderflowException();
                }
                good = buffer.position();
            }
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            // Only the length callback is used: no checksum is stored, so onMMKVCRCCheckFail is
            // never asked, as MMKV asks it on a CRC mismatch.
            MMKVRecoverStrategic strategic = handler != null ? handler.onMMKVFileLengthError(mmapID) : null;
            log(MMKVLogLevel.LevelWarning, "load", "file length error: " + mmapID + ", " + strategic);
            if (strategic != MMKVRecoverStrategic.OnErrorRecover) {
                values.clear();
                good = 0;
            }
            truncate(good);
        }
        actualSize = good;
        log(MMKVLogLevel.LevelInfo, "load", "loaded [" + mmapID + "] with " + values.size() + " values");
    }

    private static String readString(ByteBuffer buffer) {
        int length = buffer.getInt();
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] record(byte op, String key, String value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(op);
        writeString(out, key);
        if (op == PUT) {
            writeString(out, value);
        }
        return bytes.toByteArray();
    }

    private boolean append(byte op, String key, String value) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            byte[] record = record(op, key, value);
            out.write(record);
            actualSize += record.length;
            return true;
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "append", "fail to write [" + mmapID + "]: " + e);
            return false;
        }
    }

    private void truncate(long length) {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "truncate", "fail to truncate [" + mmapID + "]: " + e);
        }
    }

    private static void log(MMKVLogLevel level, String function, String message) {
        MMKVHandler current = handler;
        if (current != null && current.wantLogRedirecting()) {
            current.mmkvLog(level, "MMKV.java", 0, function, message);
        } else {
            // Every level goes to Log.i here, errors included, where MMKV's own logging uses the
            // priority matching the level.
            Log.i("MMKV", message);
        }
    }

    public String mmapID() {
        return mmapID;
    }

    /** Bytes of the log, stale records included, until trim() compacts it. */
    public synchronized long actualSize() {
        return actualSize;
    }

    /** The file's space in whole pages; at least one page. */
    public synchronized long totalSize() {
        return Math.max(PAGE_SIZE, (actualSize + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE);
    }

    /** Rewrites the file with the live entries only. */
    public synchronized void trim() {
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            long size = 0;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                byte[] record = record(PUT, entry.getKey(), entry.getValue());
                out.write(record);
                size += record.length;
            }
            actualSize = size;
        } catch (IOException e) {
            log(MMKVLogLevel.LevelError, "trim", "fail to trim [" + mmapID + "]: " + e);
        }
    }

    public synchronized String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        String value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return decodeString(key, defaultValue);
    }

    /** A null value removes the key, as in MMKV. */
    public synchronized boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        if (!append(PUT, key, value)) {
            return false;
        }
        values.put(key, value);
        return true;
    }

    public MMKV putString(String key, String value) {
        encode(key, value);
        return this;
    }

    public synchronized void removeValueForKey(String key) {
        if (values.containsKey(key) && append(REMOVE, key, null)) {
            values.remove(key);
        }
    }

    public synchronized void removeValuesForKeys(String[] keys) {
        for (String key : keys) {
            removeValueForKey(key);
        }
    }

    public synchronized void clearAll() {
        values.clear();
        truncate(0);
        actualSize = 0;
    }
}
