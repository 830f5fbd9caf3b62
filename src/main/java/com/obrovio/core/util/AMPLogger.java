package com.obrovio.core.util;

import com.obrovio.utils.DateTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends level-tagged, timestamped entries to a single file at mPath. That is the external path
 * until init() sets another one.
 */
public class AMPLogger {

    static String mPath = FilesUtil.getExternalPath();

    /**
     * Later writes go to the new path. Entries already written stay in the old file.
     */
    public static void init(String path, boolean deleteAfterSend) {

        mPath = path;
    }

    public static void debug(String message) {
        write(message, "D");
    }

    public static void info(String message) {
        write(message, "I");
    }

    public static void warn(String message) {
        write(message, "W");
    }

    public static void error(String message) {
        write(message, "E");
    }

    public static void fatal(String message) {
        write(message, "F");
    }

    public static void trace(String message) {
        write(message, "T");
    }

    /**
     * Synchronized so entries from different threads are not interleaved in the file. Creates the
     * file if it is missing. If creation fails, the entry is dropped. Example entry:
     * "[W][<date>]:\r\nmessage\r\n\r\n".
     */
    public synchronized static void write(String message, String level) {

        if (!FilesUtil.exists(mPath)) {

            try {

                File file = new File(mPath);
                file.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        // Log message
        String log = String.format("[%s][%s]:\r\n%s\r\n\r\n", level, DateTime.getAMPlusDateTime(), message);

        // Write message
        // true opens the file in append mode, so earlier entries are kept.
        try (FileWriter fileWriter = new FileWriter(mPath, true)) {

            fileWriter.write(log);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
