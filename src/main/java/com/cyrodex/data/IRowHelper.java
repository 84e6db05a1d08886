/*
 * Turns the cursor's current row into an object of type T.
 */
package com.cyrodex.data;

import android.database.Cursor;

public interface IRowHelper<T> {

    T CreateFromCursor(Cursor c);
}
