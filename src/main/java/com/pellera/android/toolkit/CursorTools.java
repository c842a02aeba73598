/*
 * Helpers for walking an Android Cursor row by row. getObjectListFromCursor turns each row into an
 * object through a callback, then closes the cursor. The Reader interface, together with
 * CursorReaderBase and CursorReader, lets a subclass handle each row in readRow through
 * column-name getters. The static read drives one reader and closes it.
 */
package com.pellera.android.toolkit;

import kotlin.jvm.functions.Function1;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CursorTools {
    public static final CursorTools INSTANCE = new CursorTools();

    private CursorTools() {
    }

    /**
     * Moves from the first row to the last, calling parseRow with the cursor positioned on each
     * row and collecting what it returns. An empty cursor gives an empty list. The cursor is
     * closed after the loop, so callers must not use it again.
     */
    public final <T> List<T> getObjectListFromCursor(Cursor cursor, Function1 parseRow) {
        List<T> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                list.add((T) parseRow.invoke(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * A null reader gives false. Otherwise the result is true whatever reader.read() returns, and
     * the finally block closes the reader even if read throws.
     */
    public static final boolean read(Reader reader) {
        if (reader == null) {
            return false;
        }
        try {
            reader.read();
            return true;
        } finally {
            reader.close();
        }
    }

    /**
     * Subclasses implement readRow and read the current row with the inherited getters; the close
     * that Reader requires comes from CursorReaderBase.
     */
    public static abstract class CursorReader extends CursorReaderBase implements Reader {
        private Cursor cursor;

        public abstract void readRow();

        public CursorReader(Cursor cursor) {
            super(cursor);
            this.cursor = cursor;
        }

        public final Cursor getCursor() {
            return this.cursor;
        }

        public final void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public boolean read() {
            if (this.cursor.moveToFirst()) {
                do {
                    readRow();
                } while (this.cursor.moveToNext());
                return true;
            }
            return false;
        }
    }

    public interface Reader {
        void close();

        boolean read();
    }

    public static abstract class CursorReaderBase {
        private Cursor cursor;
        private final HashMap<String, Integer> columnIndexes = new HashMap<>();

        public CursorReaderBase(Cursor cursor) {
            this.cursor = cursor;
        }

        public final HashMap<String, Integer> getColumnIndexes() {
            return this.columnIndexes;
        }

        public final boolean isEmpty() {
            return this.cursor == null || size() == 0;
        }

        public final int getPosition() {
            return this.cursor.getPosition();
        }

        public final int getInt(String columnName) {
            return this.cursor.getInt(this.cursor.getColumnIndex(columnName));
        }

        public final boolean getBoolean(String columnName) {
            // Any nonzero value reads as true, so both 1 and -1 give true.
            return this.cursor.getInt(this.cursor.getColumnIndex(columnName)) != 0;
        }

        public final String getString(String columnName) {
            return this.cursor.getString(this.cursor.getColumnIndex(columnName));
        }

        public final byte[] getBlob(String columnName) {
            return this.cursor.getBlob(this.cursor.getColumnIndex(columnName));
        }

        public final int size() {
            Cursor cursor = this.cursor;
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        }

        /**
         * Asks the cursor only on the first lookup of a name and caches the answer. A missing
         * column is cached as the -1 that Cursor.getColumnIndex returns.
         */
        public final int getColumnIndex(String columnName) {
            Object obj = this.columnIndexes.get(columnName);
            if (obj == null) {
                Cursor cursor = this.cursor;
                int columnIndex = cursor.getColumnIndex(columnName);
                this.columnIndexes.put(columnName, Integer.valueOf(columnIndex));
                return columnIndex;
            }
            return ((Number) obj).intValue();
        }

        /**
         * Clearing the field makes a second close do nothing; afterwards isEmpty is true and size
         * is 0.
         */
        public final void close() {
            Cursor cursor = this.cursor;
            if (cursor != null) {
                cursor.close();
                this.cursor = null;
            }
        }
    }
}
