package com.alvorio.cl;

import java.awt.Desktop;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * File and folder helpers. Failures are thrown unchecked.
 */
public class JvIO {

    public static boolean filedirExists(String path) {
        return path != null && new File(path).exists();
    }

    public static void createDirIfNotExists(String dir) {
        File f = new File(dir);
        if (!f.isDirectory() && !f.mkdirs())
            throw new IllegalStateException("Cannot create folder " + dir);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteDir(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        if (f.exists() && !f.delete())
            throw new IllegalStateException("Cannot delete " + f);
    }

    /** The names (not paths) of the files in the folder, sorted; an empty array when it does not exist. */
    public static String[] getDirFiles(String dir) {
        return getDirFiles(dir, null);
    }

    public static String[] getDirFiles(String dir, FilenameFilter filter) {
        File d = new File(dir);
        String[] names = d.list((folder, name) -> new File(folder, name).isFile() && (filter == null || filter.accept(folder, name)));
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    /** Renames, replacing a file already at the new name. */
    public static void renameFile(String from, String to) {
        try {
            Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    /** The system's temporary folder, ending with the separator. */
    public static String getTempDir() {
        return JvString.addTrailingSlash(System.getProperty("java.io.tmpdir"), File.separator);
    }

    /** "png" for "a/b.png"; "" without extension. */
    public static String getFileExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static byte[] loadBinaryFromFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }

    /** Writes the stream to the file and closes the stream. */
    public static void saveStreamToFile(InputStream is, File file) {
        try (InputStream in = is) {
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }

    public static void saveStreamToFile(InputStream is, String fileName) {
        saveStreamToFile(is, new File(fileName));
    }

    /** Opens the file with the program the desktop uses for its type. */
    public static void openFile(String fileName) {
        try {
            Desktop.getDesktop().open(new File(fileName));
        } catch (Throwable t) {
            JvUtils.rethrow(t);
        }
    }
}
