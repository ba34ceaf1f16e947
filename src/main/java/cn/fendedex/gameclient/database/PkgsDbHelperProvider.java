package cn.fendedex.gameclient.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens pkgs.db, which the application copies from the "pkgs" asset; its data is left as copied.
 */
public class PkgsDbHelperProvider extends SQLiteOpenHelper {
	public PkgsDbHelperProvider(Context context) {
		super(context, "pkgs.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
