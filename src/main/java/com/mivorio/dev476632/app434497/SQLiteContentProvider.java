/*
 * Abstract ContentProvider base holding a per-thread Boolean transaction flag.
 */
package com.mivorio.dev476632.app434497;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	/**
	 * Each thread sees its own value, which is null until set.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
