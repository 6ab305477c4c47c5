package app.despensa.offline;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ListProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }

  /**
   * Maps a URI to a file only if it has exactly two path segments, the first "lists", and a last
   * segment matching the name pattern; for example lists/week_1.despensa.json maps to
   * shared-lists/week_1.despensa.json. The pattern allows no slash and no dot before the suffix,
   * so the name cannot point outside that folder.
   */
  private File resolve(Uri uri) throws FileNotFoundException {
    if (!"app.despensa.offline.lists".equals(uri.getAuthority()) || uri.getPathSegments().size() != 2 || !"lists".equals(uri.getPathSegments().get(0)))
      throw new FileNotFoundException();
    String name = uri.getLastPathSegment();
    if (name == null || !name.matches("[A-Za-z0-9_-]+\\.despensa\\.json")) throw new FileNotFoundException();
    File file = new File(new File(getContext().getCacheDir(), "shared-lists"), name);
    // Missing files and directories fail here, so callers never receive a path that does not
    // exist.
    if (!file.isFile()) throw new FileNotFoundException();
    return file;
  }

  @Override public String getType(Uri uri) { return "application/json"; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "rw", "w" and "rwt" are rejected.
    if (!"r".equals(mode)) throw new FileNotFoundException("Solo lectura");
    return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String sort) {
    try {
      File file = resolve(uri);
      // A null projection gets the two columns that file pickers usually ask for.
      if (columns == null) columns = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      MatrixCursor cursor = new MatrixCursor(columns);
      Object[] row = new Object[columns.length];
      for (int i = 0; i < columns.length; i += 1) {
        // Columns other than name and size get null, and size is the byte length at query time.
        row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName() : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
      }
      cursor.addRow(row);
      return cursor;
    } catch (FileNotFoundException error) {
      // Invalid or missing files yield a null cursor rather than an exception.
      return null;
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
