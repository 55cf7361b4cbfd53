package org.ixnerio.pmpHooks.wrappers;

import android.database.Cursor;
import android.database.MatrixCursor;

/**
 * The faked result of a query: the original cursor's columns and no rows. The original, which the
 * app never sees, is closed here; a null original gives a cursor without columns.
 */
public class DummyCursor extends MatrixCursor {

    public DummyCursor(Cursor original) {
        super(original == null ? new String[0] : original.getColumnNames());
        if (original != null) {
            original.close();
        }
    }
}
