package alraLor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import alraLor.bean.UserPreferences;
import alraLor.helper.AlertHelper;

import java.util.Locale;

/*
 * DBConnection is for creating shared connection for whole application
 */

public class DBConnection {

	/**
	 * One handle is shared by the whole app, opened on first request and kept afterwards.
	 */
	private static SQLiteDatabase db;

	//static method and thread safe for getting connection to database
	public synchronized static SQLiteDatabase getConnection (Context ctx)
	{
		if(db == null)
		{
			try{
				
				// OPEN_READWRITE without a create flag means the file must already exist at
				// DB_PATH; a failed open leaves db null so the next call tries again.
				db = SQLiteDatabase.openDatabase ( UserPreferences.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE );
				db.setVersion(1);
			    db.setLocale(Locale.getDefault());
			    db.setLockingEnabled(true);
			}
			catch(SQLiteException e)
			{
				db = null;
				AlertHelper.logError(e.getClass().getCanonicalName(), e.getMessage());
			}
		}
		return db;
	}

}
