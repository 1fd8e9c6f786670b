/*
 * Collects APK files into the base scanner's shared item list by walking a fixed set of configured
 * locations, each tagged with its own category and type pair. prepareSource drives the run,
 * passing each configured path to the base class's directory or document-tree scan. scanFile and
 * scanDocumentFile accept a single entry whose name counts as an APK and turn it into an Item. The
 * WXWORK paths are handled separately: scanWeworkFiles descends one level into a long-named
 * subfolder and uses Tools to find matching files there. Every result is appended to
 * getItems().items.
 */
package com.seldetor.trace.scan;

import android.content.Context;
import android.net.Uri;

import com.seldetor.trace.adapter.BlockAdapter;
import com.seldetor.trace.config.FileConfig;
import com.seldetor.trace.model.Blocks;
import com.seldetor.trace.model.Item;
import com.seldetor.trace.saf.SafDocument;
import com.seldetor.trace.utils.SafHelper;
import com.seldetor.trace.utils.Tools;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * scan apk files.
 */
public final class ApkScanTask extends BlockScanner<Blocks> {

    /**
     * Suffix used by every name check here; the comparison is case-sensitive, so "app.apk" matches
     * but "app.APK" does not.
     */
    private String apkSuffix = ".apk";

    public ApkScanTask(Context context, BlockAdapter store, BlockScanner.ScanListener listener) {
        super(context, store, listener);
        // Throws at construction when context or store is null.
        Intrinsics.checkNotNull(context);
        Intrinsics.checkNotNull(store);
    }

    /**
     * Walks WXWORK_FILE_RECEIVED_PATH by index. With two paths, size is 1, so index 0 and then
     * index 1 are scanned, and the loop returns once next reaches 2. The SAF check routes each
     * path to the document or plain-file variant.
     */
    private final void scanWeworkFiles() {
        ArrayList<String> arrayList = FileConfig.WXWORK_FILE_RECEIVED_PATH;
        Intrinsics.checkNotNullExpressionValue(arrayList, "WXWORK_FILE_RECEIVED_PATH");
        if (!arrayList.isEmpty()) {
            int size = arrayList.size() - 1;
            if (size >= 0) {
                int i = 0;
                while (true) {
                    int next = i + 1;
                    String path = arrayList.get(i);
                    if (SafHelper.getInstance().isSafUri(path)) {
                        scanWeworkDocument(path);
                    } else {
                        scanWeworkDir(path);
                    }
                    if (next > size) {
                        return;
                    }
                    i = next;
                }
            }
        }
    }

    /**
     * SAF variant: it lists the root, looks one level into its first entry, and gives the URI
     * strings of that entry's children to Tools.findDocumentItems. A missing root, a non-directory
     * or an empty listing at either level ends the scan with nothing added.
     */
    private final void scanWeworkDocument(String path) {
        Context context = getContext();
        Intrinsics.checkNotNull(context);
        SafDocument root = SafDocument.fromUri(context, Uri.parse(path));
        if (root.isDirectory()) {
            if (root.exists()) {
                SafDocument[] fs = root.listFiles();
                if (fs != null) {
                    if (!(fs.length == 0)) {
                        // only the first entry is searched, and only if its name has at least 16 characters
                        SafDocument first = fs[0];
                        if (first.isDirectory()) {
                            if (first.exists()) {
                                String firstName = first.getName();
                                if (firstName.length() >= 16) {
                                    SafDocument[] children = first.listFiles();
                                    if (children != null) {
                                        if (!(children.length == 0)) {
                                            // Holds the children's URI strings in listing order;
                                            // the index loop visits each child once.
                                            ArrayList list = new ArrayList();
                                            int i = 0;
                                            int size = children.length - 1;
                                            if (size >= 0) {
                                                while (true) {
                                                    int next = i + 1;
                                                    String uri = children[i].getUri().toString();
                                                    Intrinsics.checkNotNullExpressionValue(uri, "fs[j].uri.toString()");
                                                    list.add(uri);
                                                    if (next > size) {
                                                        break;
                                                    }
                                                    i = next;
                                                }
                                            }
                                            ArrayList<Item> items = getItems().items;
                                            // category 350, type 353
                                            List foundItems = Tools.findDocumentItems(getContext(), list, 0, Integer.MAX_VALUE, 350, 353,
                                                    it -> isApkDocument(this, it));
                                            Intrinsics.checkNotNullExpressionValue(foundItems, "findDocumentItems(\n                                context,\n                                list,\n                                0,\n                                Int.MAX_VALUE.toLong(),\n                                Constants.CATEGORY_WEWORK,\n                                Constants.TYPE_WEWORK_RECEIVED_FILE\n                            ) { file -> file.name.endsWith(ext) }");
                                            // Appended, not replaced, so items already found from
                                            // other paths stay in the list.
                                            items.addAll(foundItems);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the suffix through getSuffix, so changing apkSuffix changes this filter as well.
     */
    private static final boolean isApkDocument(ApkScanTask apkScanTask, SafDocument file) {
        Intrinsics.checkNotNullParameter(apkScanTask, "this$0");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "file.name");
        return StringsKt.endsWith(name, apkScanTask.getSuffix(), false);
    }

    /**
     * Plain-file variant. Unlike the SAF one, it first filters the root listing to names of at
     * least 16 characters and then takes the first of those. For a root holding "tmp" and a
     * 32-character folder, the folder is chosen instead of the scan ending.
     */
    private final void scanWeworkDir(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] fs = file.listFiles((dir, name) -> isLongName(dir, name));
                if (fs != null) {
                    if (!(fs.length == 0)) {
                        File first = fs[0];
                        if (first.exists()) {
                            if (first.isDirectory()) {
                                File[] children = first.listFiles();
                                if (children != null) {
                                    if (!(children.length == 0)) {
                                        // Holds the children's absolute paths in listing order for
                                        // Tools.findItems.
                                        ArrayList list = new ArrayList();
                                        int i = 0;
                                        int size = children.length - 1;
                                        if (size >= 0) {
                                            while (true) {
                                                int next = i + 1;
                                                String absolutePath = children[i].getAbsolutePath();
                                                Intrinsics.checkNotNullExpressionValue(absolutePath, "fs[j].absolutePath");
                                                list.add(absolutePath);
                                                if (next > size) {
                                                    break;
                                                }
                                                i = next;
                                            }
                                        }
                                        ArrayList<Item> items = getItems().items;
                                        // category 350, type 353
                                        List foundItems = Tools.findItems(list, 0, Integer.MAX_VALUE, 350, 353,
                                                child -> isApkFile(this, child));
                                        Intrinsics.checkNotNullExpressionValue(foundItems, "findItems(\n                                list,\n                                0,\n                                Int.MAX_VALUE.toLong(),\n                                Constants.CATEGORY_WEWORK,\n                                Constants.TYPE_WEWORK_RECEIVED_FILE\n                            ) { file -> file.name.endsWith(ext) }");
                                        items.addAll(foundItems);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The dir argument is not consulted; only the name length decides, with 16 as the minimum.
     */
    private static final boolean isLongName(File dir, String name) {
        return name.length() >= 16;
    }

    /**
     * Same test as isApkDocument for java.io.File names: "setup.apk" passes, and "setup.apk.1"
     * fails.
     */
    private static final boolean isApkFile(ApkScanTask apkScanTask, File file) {
        Intrinsics.checkNotNullParameter(apkScanTask, "this$0");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "file.name");
        return StringsKt.endsWith(name, apkScanTask.getSuffix(), false);
    }

    public final String getSuffix() {
        return this.apkSuffix;
    }

    /**
     * A name is accepted if it ends with the suffix or ends with the
     * suffix plus ".1". Every other name is skipped. The path is the URI string, or null when
     * there is no URI.
     */
    @Override
    public void scanDocumentFile(SafDocument typeReceivedFile, int category, int type) {
        Intrinsics.checkNotNullParameter(typeReceivedFile, "f");
        String name = typeReceivedFile.getName();
        Intrinsics.checkNotNullExpressionValue(name, "f.name");
        if (!StringsKt.endsWith(name, this.apkSuffix, false)) {
            String otherName = typeReceivedFile.getName();
            Intrinsics.checkNotNullExpressionValue(otherName, "f.name");
            if (!StringsKt.endsWith(otherName, Intrinsics.stringPlus(this.apkSuffix, ".1"), false)) {
                return;
            }
        }
        Item apkItem = new Item();
        Uri uri = typeReceivedFile.getUri();
        apkItem.path = uri == null ? null : uri.toString();
        apkItem.time = typeReceivedFile.getLastModified();
        apkItem.size = typeReceivedFile.getLength();
        apkItem.type = type;
        apkItem.category = category;
        getItems().items.add(apkItem);
    }

    @Override
    public void scanFile(File typeReceivedFile, int category, int type) {
        Intrinsics.checkNotNullParameter(typeReceivedFile, "f");
        String name = typeReceivedFile.getName();
        Intrinsics.checkNotNullExpressionValue(name, "f.name");
        if (!StringsKt.endsWith(name, this.apkSuffix, false)) {
            String otherName = typeReceivedFile.getName();
            Intrinsics.checkNotNullExpressionValue(otherName, "f.name");
            if (!StringsKt.endsWith(otherName, Intrinsics.stringPlus(this.apkSuffix, ".1"), false)) {
                return;
            }
        }
        Item apkItem = new Item();
        apkItem.path = typeReceivedFile.getPath();
        apkItem.time = typeReceivedFile.lastModified();
        apkItem.size = typeReceivedFile.length();
        apkItem.type = type;
        apkItem.category = category;
        getItems().items.add(apkItem);
    }

    @Override
    public void prepareSource() {
        // second and third arguments: category, type
        List<String> list = FileConfig.DOWNLOAD_APK_PATH;
        Intrinsics.checkNotNullExpressionValue(list, "DOWNLOAD_APK_PATH");
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String path = it.next();
            if (SafHelper.getInstance().isSafUri(path)) {
                Intrinsics.checkNotNullExpressionValue(path, "path");
                scanDocumentTree(path, 400, 403);
            } else {
                Intrinsics.checkNotNullExpressionValue(path, "path");
                scanDirectory(path, 400, 403);
            }
        }
        for (String path : FileConfig.WECHAT_SAVED_FILES_PATH) {
            Intrinsics.checkNotNullExpressionValue(path, "path");
            scanDirectory(path, 100, 108);
        }
        for (String path : FileConfig.QQ_FILE_RECEIVED_PATH) {
            Intrinsics.checkNotNullExpressionValue(path, "path");
            scanDirectory(path, 200, 201);
        }
        for (String path : FileConfig.TIM_FILE_RECEIVED_PATH) {
            Intrinsics.checkNotNullExpressionValue(path, "path");
            scanDirectory(path, 300, 304);
        }
        for (String path : FileConfig.LARK_FILE_RECEIVED_PATH) {
            Intrinsics.checkNotNullExpressionValue(path, "path");
            scanDirectory(path, 450, 455);
        }
        for (String path : FileConfig.DING_FILE_RECEIVED_PATH) {
            Intrinsics.checkNotNullExpressionValue(path, "path");
            scanDirectory(path, 456, 460);
        }
        String documentPath = FileConfig.DOCUMENT_PATH;
        Intrinsics.checkNotNullExpressionValue(documentPath, "DOCUMENT_PATH");
        // Scanned as a plain directory, with 420 as both category and type.
        scanDirectory(documentPath, 420, 420);
        // These paths add items through Tools lookups that use their own suffix predicate, not
        // through scanFile.
        scanWeworkFiles();
    }
}
