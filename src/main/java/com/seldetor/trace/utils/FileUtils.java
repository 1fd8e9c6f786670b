/*
 * Provides file helpers for both plain paths and SAF documents: Java serialization, stream
 * copying, text reading with an optional byte cap, recursive deletion, renaming, size totals and
 * suffix extraction. Every copy goes through one 8 KB loop in copy, which flushes but leaves
 * closing to its callers. Writers that take a path or File first create any missing parent
 * folders. Some methods report failure as null or false after printing or logging it; others throw
 * IOException to the caller.
 */
package com.seldetor.trace.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.seldetor.core.utils.LogUtils;
import com.seldetor.trace.AppState;
import com.seldetor.trace.saf.SafDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class FileUtils {

    public static Object readObject(String path) throws IOException, ClassNotFoundException {
        try (FileInputStream fis = new FileInputStream(path);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return ois.readObject();
        }
    }

    /**
     * Null when the file is missing or can't be read back.
     */
    public static Object readObjectIgnoreException(String path) {
        // Any failure, including an unknown class in the stream, comes back as null, so callers
        // cannot tell a missing file from an unreadable one.
        try {
            return readObject(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failures are logged, not thrown.
     */
    public static void writeObject(String path, Object object) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The mkdirs result is not checked here. If the folder still does not exist, opening the
        // stream below fails, and that failure is logged.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(object);
        } catch (Exception e) {
            LogUtils.e("write object to " + path + " failed, " + e);
        }
    }

    /**
     * Total size of the paths (files or SAF URIs), formatted for display.
     */
    public static String getFilesSize(Context context, List<String> paths) {
        // A null list totals 0. SAF URIs are measured through SafDocument and other non-null paths
        // through File.length, which returns 0 for a missing file.
        long total = 0;
        if (paths != null) {
            for (String path : paths) {
                if (SafHelper.getInstance().isSafUri(path)) {
                    total += SafDocument.fromUri(context, Uri.parse(path)).length();
                } else if (path != null) {
                    total += new File(path).length();
                }
            }
        }
        return Tools.getFileSize(total);
    }

    public static boolean copyFromDocumentFile(Context context, SafDocument src, File dest) {
        try (InputStream is = context.getContentResolver().openInputStream(src.getUri())) {
            return copyToFile(is, dest);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyDocumentFile(Context context, SafDocument src, DocumentFile dest) {
        // Both streams close automatically in reverse order, so the output is closed before the
        // input.
        try (InputStream is = context.getContentResolver().openInputStream(src.getUri());
             OutputStream os = context.getContentResolver().openOutputStream(dest.getUri())) {
            copy(is, os);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyFile(File src, File dest) {
        try (InputStream is = new FileInputStream(src)) {
            return copyToFile(is, dest);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies the file at srcPath into the stream and closes the stream.
     */
    public static void copyToFile(String srcPath, OutputStream os) throws IOException {
        // Naming os as a resource ensures the caller's stream is closed even when the copy throws.
        try (InputStream is = new FileInputStream(srcPath); OutputStream out = os) {
            copy(is, out);
        }
    }

    private static boolean copyToFile(InputStream is, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(dest)) {
            copy(is, os);
        }
        // This is reached only when the copy did not throw. The public callers turn any exception
        // into false.
        return true;
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream. The flush pushes out buffered bytes before the
        // caller closes the output.
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
        os.flush();
    }

    public static void stringToFile(String path, String string) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // The text is encoded as UTF-8, and any existing file is overwritten.
            os.write(string.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Renames within the same folder.
     */
    public static boolean renameTo(File file, String newName) {
        // The new file stays in the same parent folder. File.renameTo reports failure as false,
        // not as an exception.
        return file.renameTo(new File(file.getParentFile(), newName));
    }

    public static boolean renameTo(SafDocument document, String newName) {
        try {
            // renameDocument returns the renamed document's URI, or null when the rename fails.
            // Any exception also gives false.
            return DocumentsContract.renameDocument(AppState.getApp().getContentResolver(), document.getUri(), newName) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes everything inside dir, keeping dir itself.
     */
    public static boolean deleteContents(File dir) {
        // listFiles gives null when dir is not a readable directory; that case deletes nothing and
        // reports success. &= keeps the loop going after one failure, so as much as possible is
        // still removed.
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                success &= deleteAll(file);
            }
        }
        return success;
    }

    public static boolean deleteAll(File file) {
        if (file.isDirectory()) {
            // A directory is emptied first because File.delete fails on a non-empty directory.
            // Only the final delete decides the result.
            deleteContents(file);
        }
        return file.delete();
    }

    /**
     * Reads at most max bytes as text (all when max is 0 or less); ellipsis, if given, is added
     * when the document is longer.
     */
    public static String readTextDocumentFile(Context context, SafDocument document, int max, String ellipsis) throws IOException {
        try (InputStream is = context.getContentResolver().openInputStream(document.getUri())) {
            // openInputStream can return null instead of throwing, so that case is turned into an
            // IOException here.
            if (is == null) {
                throw new IOException("can't open " + document.getUri());
            }
            return readText(is, max, ellipsis);
        }
    }

    public static String readTextFile(File file, int max, String ellipsis) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            return readText(is, max, ellipsis);
        }
    }

    private static String readText(InputStream is, int max, String ellipsis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // When capped, the buffer holds exactly max bytes. Each read asks only for what is left,
        // so the total never exceeds max. Example: with max 100, a first read of 60 is followed by
        // a request for 40.
        byte[] buffer = new byte[max > 0 ? max : 8192];
        int n;
        // The loop ends at end of stream (-1), or when a read returns 0.
        while ((n = is.read(buffer, 0, max > 0 ? max - bos.size() : buffer.length)) > 0) {
            bos.write(buffer, 0, n);
            if (max > 0 && bos.size() >= max) {
                break;
            }
        }
        // Decoded with the platform default charset, unlike readFileToString, which decodes as
        // UTF-8.
        String text = new String(bos.toByteArray());
        // One extra byte is read only to learn whether more data remains. Without a cap the stream
        // is already at its end, so no ellipsis is ever added then.
        if (max > 0 && ellipsis != null && is.read() != -1) {
            text += ellipsis;
        }
        return text;
    }

    public static String readFileToString(File file) throws IOException {
        try (InputStream is = new FileInputStream(file)) {
            // The whole file is collected in memory before it is decoded.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            copy(is, bos);
            return bos.toString("UTF-8");
        }
    }

    public static boolean isExistReadableDir(String path) {
        // A null or empty path counts as not readable.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File dir = new File(path);
        return dir.exists() && dir.isDirectory() && dir.canRead();
    }

    /**
     * Null when the document can't be decoded as an image.
     */
    public static Bitmap getBitmapByDocument(Context context, SafDocument document) {
        try (InputStream is = context.getContentResolver().openInputStream(document.getUri())) {
            // decodeStream returns null for data it cannot decode. A failure to open the document
            // is caught and also gives null.
            return BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDocumentFileSuffix(SafDocument document) {
        return getSuffix(document.getName());
    }

    public static String getSuffix(File file) {
        return getSuffix(file.getName());
    }

    /**
     * The text after the last dot, or null when the name has none.
     */
    private static String getSuffix(String name) {
        if (name == null) {
            return null;
        }
        int index = name.lastIndexOf('.');
        // Examples: "a.jpg" gives "jpg", "name." gives null, "archive" gives null, and ".nomedia"
        // gives "nomedia" because a dot at index 0 still counts.
        return index < 0 || index == name.length() - 1 ? null : name.substring(index + 1);
    }

    public static File[] getSubFiles(File dir, boolean showHidden) {
        // Hidden here means a name that starts with a dot. The result is null when dir is not a
        // listable directory.
        return dir.listFiles(file -> showHidden || !file.getName().startsWith("."));
    }
}
