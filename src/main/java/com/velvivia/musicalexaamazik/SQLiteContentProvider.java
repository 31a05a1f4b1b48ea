/*
 * Abstract ContentProvider base that keeps a per-thread Boolean in a ThreadLocal.
 */
package com.velvivia.musicalexaamazik;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
