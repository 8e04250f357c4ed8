/*
 * Holds a fixed context, database name and version, plus a public listener field that callers may
 * assign after construction.
 */
package app.support2;

import app.codec.DefaultMediaCodecAdapterFactory;

import android.content.Context;

public final class DatabaseHandle {
    public DefaultMediaCodecAdapterFactory listener;
    public final int version;
    public final Context context;
    public final String databaseName;
    
	public DatabaseHandle(Context context, String name, int version) {
		this.version = version;
    this.context = context;
    this.databaseName = name;
	}
}
