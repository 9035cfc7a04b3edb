/*
 * Saves a text payload as a file on a mounted removable volume through the Storage Access
 * Framework. removable() picks the volume, and grantFor() looks for a persisted write grant on it.
 * write() then either calls doWrite directly or opens the folder picker, and picked() finishes the
 * same PluginCall once the user has chosen. doWrite goes into the optional subfolder, replaces any
 * file with the same name by looking it up with child(), and writes the UTF-8 bytes. The only
 * state carried between calls is the set of persisted URI permissions the system keeps, so one
 * grant serves all later status and write calls.
 */
package com.elreren.navlog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Escribe ARCHIVOS en la tarjeta SD o el pendrive que esté puesto, usando el framework
 * de almacenamiento de Android (Storage Access Framework).
 *
 * El usuario concede acceso a una carpeta UNA vez con el selector del sistema y
 * después se escribe por ese árbol de documentos.
 *
 * Comportamiento:
 *  - Si ya se concedió acceso a un volumen extraíble, se escribe directamente.
 *  - Si no, se abre el selector de carpetas para que el usuario lo conceda (y se guarda
 *    el permiso PERSISTENTE para no volver a preguntar).
 *
 * Métodos expuestos:
 *  - status(): { mounted: bool, label: string, granted: bool }
 *  - write({ name, data, folder? }): abre el selector si hace falta y escribe el archivo.
 */
@CapacitorPlugin(name = "RemovableStorage")
public class RemovableStoragePlugin extends Plugin {

  /** Volumen extraíble montado (tarjeta SD o pendrive), o null. */
  private StorageVolume removable() {
    // getStorageVolumes needs API 24. On older devices nothing is reported as mounted, so status
    // says mounted=false and write rejects.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
    StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
    if (sm == null) return null;
    for (StorageVolume v : sm.getStorageVolumes()) {
      // The first removable, mounted volume that has a UUID wins. Volumes without a UUID are
      // skipped because grantFor matches grants by UUID prefix.
      if (v.isRemovable() && "mounted".equals(v.getState()) && v.getUuid() != null) return v;
    }
    return null;
  }

  /** El árbol de documentos ya concedido (con escritura) que apunta al volumen, o null. */
  private Uri grantFor(StorageVolume vol) {
    if (vol == null) return null;
    ContentResolver resolver = getContext().getContentResolver();
    for (UriPermission p : resolver.getPersistedUriPermissions()) {
      // Read-only grants cannot be written through, so they are ignored.
      if (!p.isWritePermission()) continue;
      try {
        String docId = DocumentsContract.getTreeDocumentId(p.getUri());
        // Tree document IDs on a volume look like "<uuid>:<relative path>", so a grant on any
        // folder of the volume matches, and the first match found is returned.
        if (docId != null && docId.startsWith(vol.getUuid() + ":")) return p.getUri();
      } catch (Exception ignored) { /* URI que no es un árbol de documentos */ }
    }
    return null;
  }

  @PluginMethod
  public void status(PluginCall call) {
    StorageVolume vol = removable();
    JSObject r = new JSObject();
    r.put("mounted", vol != null);
    r.put("label", vol != null ? vol.getDescription(getContext()) : "");
    // grantFor(null) returns null, so granted is false whenever nothing is mounted.
    r.put("granted", grantFor(vol) != null);
    call.resolve(r);
  }

  @PluginMethod
  public void write(PluginCall call) {
    StorageVolume vol = removable();
    if (vol == null) {
      call.reject("No hay una tarjeta ni un pendrive conectado.");
      return;
    }

    Uri grant = grantFor(vol);
    if (grant != null) {
      doWrite(call, grant, vol);
      return;
    }

    // Todavía no hay acceso concedido: se abre el selector de carpeta y, al elegir,
    // se guarda el permiso y se escribe en ese mismo call.
    Intent intent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q the intent comes from the volume itself. Earlier versions open the generic
      // picker, and picked() writes to whichever tree the user returns.
      intent = vol.createOpenDocumentTreeIntent();
    } else {
      intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    // "picked" names the @ActivityCallback method below; Capacitor keeps this call and passes it
    // there along with the picker result.
    startActivityForResult(call, intent, "picked");
  }

  @ActivityCallback
  private void picked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    Intent data = result.getData();
    // Cancelling the picker gives no data Intent or no URI, and both cases reject with
    // "cancelado".
    Uri tree = (data != null) ? data.getData() : null;
    if (tree == null) {
      call.reject("cancelado");
      return;
    }
    try {
      final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
      // Persisting the grant lets grantFor find it on later calls, so the picker is not shown
      // again while the grant remains.
      getContext().getContentResolver().takePersistableUriPermission(tree, flags);
    } catch (Exception e) {
      call.reject("No se pudo guardar el permiso: " + e.getMessage());
      return;
    }
    // The volume is looked up again here; it is used only for the label in the returned path, and
    // doWrite accepts null.
    doWrite(call, tree, removable());
  }

  private void doWrite(PluginCall call, Uri treeUri, StorageVolume vol) {
    String name = call.getString("name");
    String data = call.getString("data", "");
    String folder = call.getString("folder", "");
    // An empty data string is allowed and produces an empty file; only a missing or empty name is
    // refused.
    if (name == null || name.isEmpty()) {
      call.reject("Falta el nombre del archivo.");
      return;
    }

    ContentResolver resolver = getContext().getContentResolver();
    try {
      // Todo queda relativo al documento raíz del árbol concedido (p. ej. "XXXX:").
      String rootId = DocumentsContract.getTreeDocumentId(treeUri);
      Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId);

      // Opcional: entrar en una subcarpeta (la crea si no existe). "" = raíz de la tarjeta.
      if (folder != null && !folder.isEmpty()) {
        // The subfolder is matched case-insensitively, so "Logs" reuses an existing "logs" rather
        // than creating a second folder.
        String subId = child(resolver, treeUri, rootId, folder);
        if (subId == null) {
          Uri created = DocumentsContract.createDocument(
              resolver, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, folder);
          if (created == null) throw new Exception("no se pudo crear la carpeta " + folder);
          subId = DocumentsContract.getDocumentId(created);
        }
        // From here on, the lookup and creation of the file happen inside the subfolder instead of
        // the tree root.
        rootId = subId;
        parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootId);
      }

      // Si ya existe un archivo con ese nombre, se sustituye.
      String existingId = child(resolver, treeUri, rootId, name);
      // Delete-then-create replaces the file even when only the letter case differs, e.g. an
      // existing "LOG.TXT" is removed before "log.txt" is created.
      if (existingId != null) {
        Uri existing = DocumentsContract.buildDocumentUriUsingTree(treeUri, existingId);
        DocumentsContract.deleteDocument(resolver, existing);
      }

      Uri fileUri = DocumentsContract.createDocument(
          resolver, parentUri, "application/octet-stream", name);
      if (fileUri == null) throw new Exception("no se pudo crear el archivo");

      // "wt" opens the document for writing and truncates it.
      try (OutputStream os = resolver.openOutputStream(fileUri, "wt")) {
        if (os == null) throw new Exception("no se pudo abrir el archivo");
        os.write(data.getBytes(StandardCharsets.UTF_8));
      }

      JSObject r = new JSObject();
      r.put("ok", true);
      // This is a display label, not a filesystem path. With a volume labelled "Tarjeta SD",
      // folder "logs" and name "a.csv" it gives "Tarjeta SD/logs/a.csv"; with no folder it gives
      // "Tarjeta SD/a.csv".
      r.put("path", (vol != null ? vol.getDescription(getContext()) : "") + "/"
          + (folder != null && !folder.isEmpty() ? folder + "/" : "") + name);
      call.resolve(r);
    } catch (Exception e) {
      // Every failure in the steps above, including a grant revoked in the meantime, is reported
      // with its message.
      call.reject("No se pudo guardar: " + e.getMessage());
    }
  }

  /** document_id del hijo con ese nombre (sin distinguir mayúsculas), o null. */
  private String child(ContentResolver resolver, Uri treeUri, String parentId, String name) {
    // Only the direct children of parentId are listed; nested folders are not searched.
    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId);
    try (Cursor c = resolver.query(childrenUri,
        new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME
        }, null, null, null)) {
      if (c == null) return null;
      while (c.moveToNext()) {
        if (name.equalsIgnoreCase(c.getString(1))) return c.getString(0);
      }
    } catch (Exception ignored) { }
    return null;
  }
}
