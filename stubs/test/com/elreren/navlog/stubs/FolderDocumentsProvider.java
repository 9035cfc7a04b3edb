/*
 * Host stand-in for the tests: the documents provider of a removable volume (authority
 * com.android.externalstorage.documents) is the device's. This one is backed by a folder, with
 * document ids "<uuid>:<path under the folder>". It answers only what RemovableStoragePlugin's
 * DocumentsContract calls need: listing children, creating a file or folder, deleting, and opening
 * for writing. It is a plain ContentProvider because Robolectric hands a DocumentsProvider the
 * pre-Android-O query, which that class refuses.
 */
package com.elreren.navlog.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private final File folder;

    public FolderDocumentsProvider(File folder) {
        this.folder = folder;
    }

    private File fileOf(String docId) {
        return new File(folder, docId.substring(docId.indexOf(':') + 1));
    }

    @Override public boolean onCreate() { return true; }

    /** The children of the document that a children URI names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String parentId = DocumentsContract.getDocumentId(uri);
        MatrixCursor c = new MatrixCursor(projection);
        File[] kids = fileOf(parentId).listFiles();
        if (kids != null) for (File k : kids) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, parentId + (parentId.endsWith(":") ? "" : "/") + k.getName())
                .add(Document.COLUMN_DISPLAY_NAME, k.getName());
        }
        return c;
    }

    /** DocumentsContract.createDocument and deleteDocument arrive here. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String docId = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = new File(fileOf(docId), name);
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile();
                if (!made) throw new IllegalStateException("ya existe " + name);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String childId = docId + (docId.endsWith(":") ? "" : "/") + name;
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, childId));
        } else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) {
            if (!fileOf(docId).delete()) throw new IllegalStateException("no se pudo borrar " + docId);
        } else {
            throw new UnsupportedOperationException(method);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
