/*
 * Checks what the lists content provider serves to other apps. Each test starts with one list file
 * written into the shared-lists folder of the app cache, which the tests expect the provider to
 * serve. The file is reached through content URIs of the form lists/<name>. A valid name gives its
 * bytes, JSON type and a one-row name and size query. Any other path, a directory, a write mode or
 * an insert is refused.
 */
package app.despensa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sharing list files with other apps, through the provider that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ListProviderTest {
  private ContentResolver resolver;
  private File lists;

  @Before public void start() throws Exception {
    resolver = RuntimeEnvironment.getApplication().getContentResolver();
    lists = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared-lists");
    lists.mkdirs();
    // Files.writeString writes UTF-8, so the ñ becomes two bytes on disk.
    Files.writeString(new File(lists, "compra_1.despensa.json").toPath(), "{\"items\":[\"ñoquis\"]}");
  }

  private static Uri list(String path) { return Uri.parse("content://app.despensa.offline.lists/" + path); }

  @Test public void anotherAppReadsASharedListWithItsNameAndSize() throws Exception {
    Uri uri = list("lists/compra_1.despensa.json");
    try (InputStream input = resolver.openInputStream(uri)) {
      assertEquals("{\"items\":[\"ñoquis\"]}", new String(input.readAllBytes(), "UTF-8"));
    }
    assertEquals("application/json", resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      // Column 0 holds the display name and column 1 the size in bytes. The text has 20
      // characters, but ñ takes two bytes in UTF-8, so the size is 21.
      assertEquals("compra_1.despensa.json 21", cursor.getString(0) + " " + cursor.getLong(1));
    }
  }

  @Test public void otherNamesPathsModesAndWritesAreRefused() throws Exception {
    // A directory whose name fits the list pattern, to show that only regular files are served.
    new File(lists, "carpeta.despensa.json").mkdir();
    // In order: a list that does not exist, the directory, a name without the .despensa.json
    // ending, a parent step escaped as %2F, a first segment other than lists, and a nested folder.
    // Each must give no cursor and no stream.
    for (String path : new String[]{"lists/otra.despensa.json", "lists/carpeta.despensa.json", "lists/compra_1.json",
        "lists/..%2Fcompra_1.despensa.json", "otras/compra_1.despensa.json", "lists/x/compra_1.despensa.json"}) {
      assertNull(path, resolver.query(list(path), null, null, null, null));
      try (InputStream input = resolver.openInputStream(list(path))) { fail(path); } catch (FileNotFoundException expected) {}
    }
    Uri uri = list("lists/compra_1.despensa.json");
    // Even the existing list is read-only: opening it with "rw" is refused like a missing file.
    try { resolver.openFileDescriptor(uri, "rw"); fail(); } catch (FileNotFoundException expected) {}
    try { resolver.insert(uri, new ContentValues()); fail(); } catch (UnsupportedOperationException expected) {}
  }
}
