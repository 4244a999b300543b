/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag, which starts as null on
 * each thread.
 */
package com.mivorio.dev739265.app951308;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    public SQLiteContentProvider() {
    }
}
