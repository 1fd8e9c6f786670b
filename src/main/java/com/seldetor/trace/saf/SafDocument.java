package com.seldetor.trace.saf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder reached through the Storage Access Framework, by a tree uri (optionally with a
 * document part, as FileConfig builds them) or by a single document uri. Name, type, size and
 * time are read in one query when it is made; the children listFiles returns take theirs from the
 * listing query, so walking a tree costs one query per folder.
 */
public class SafDocument {
    private static final String[] COLUMNS = {Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_DOCUMENT_ID};

    private final Context context;
    private final Uri uri;
    private boolean exists;
    private String name;
    private String mimeType;
    private long length;
    private long lastModified;

    private SafDocument(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static SafDocument fromUri(Context context, Uri uri) {
        SafDocument document = new SafDocument(context.getApplicationContext(), toDocumentUri(uri));
        document.query();
        return document;
    }

    public static SafDocument fromTreeUri(Context context, Uri treeUri) {
        return fromUri(context, treeUri);
    }

    /**
     * "content://a/tree/T" and "content://a/tree/T/document/D" name the documents T and D of tree
     * T; any other uri is taken as a single document.
     */
    private static Uri toDocumentUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() >= 2 && "tree".equals(segments.get(0))) {
            String documentId = segments.size() >= 4 && "document".equals(segments.get(2)) ? segments.get(3) : segments.get(1);
            return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
        }
        return uri;
    }

    private void query() {
        try (Cursor cursor = context.getContentResolver().query(uri, COLUMNS, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                read(cursor);
            }
        } catch (Exception e) {
            // no access or no such document: it doesn't exist for us
            exists = false;
        }
    }

    private void read(Cursor cursor) {
        exists = true;
        name = cursor.getString(0);
        mimeType = cursor.getString(1);
        length = cursor.isNull(2) ? 0 : cursor.getLong(2);
        lastModified = cursor.isNull(3) ? 0 : cursor.getLong(3);
    }

    /**
     * The children of a folder of a tree; empty for a file, a single document or on failure.
     */
    public SafDocument[] listFiles() {
        List<SafDocument> children = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        if (isDirectory() && !segments.isEmpty() && "tree".equals(segments.get(0))) {
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try (Cursor cursor = context.getContentResolver().query(childrenUri, COLUMNS, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    SafDocument child = new SafDocument(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(4)));
                    child.read(cursor);
                    children.add(child);
                }
            } catch (Exception e) {
                children.clear();
            }
        }
        return children.toArray(new SafDocument[0]);
    }

    public Uri getUri() {
        return uri;
    }

    public Uri uri() {
        return uri;
    }

    /**
     * The display name, or the last part of the document id when the provider gives none.
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        String id = uri.getLastPathSegment();
        if (id == null) {
            return "";
        }
        return id.substring(Math.max(id.lastIndexOf('/'), id.lastIndexOf(':')) + 1);
    }

    public String name() {
        return getName();
    }

    public boolean exists() {
        return exists;
    }

    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }

    public boolean isFile() {
        return !TextUtils.isEmpty(mimeType) && !isDirectory();
    }

    public boolean canRead() {
        return exists && !TextUtils.isEmpty(mimeType);
    }

    public boolean isHidden() {
        return getName().startsWith(".");
    }

    public long length() {
        return length;
    }

    public long getLength() {
        return length;
    }

    public long getSize() {
        return length;
    }

    public long lastModified() {
        return lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }
}
