/*
 * Opens the app's single SQLite database, which holds two tables with the same columns: a text
 * primary key, a remote URI, a creation timestamp and a hidden flag. One instance is created
 * lazily and shared. Its constructor opens the database at once; if that fails, it kills other
 * processes running under the app's own user ID and tries once more. onUpgrade keeps the existing
 * tables unless its transaction throws.
 */
package com.norvenia.neuro.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.norvenia.neuro.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;

class DbImpl extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "neuro.db";
    private static final String TAG = Utils.getTag(DbImpl.class);

    // Version 1 : initial
    private static final int DATABASE_VERSION = 1;

    static final String TABLE_RECENT = "recent";
    static final String TABLE_MY_STYLES = "my_styles";

    static final String COLUMN_URI = "uri";
    static final String COLUMN_DATE = "date";
    static final String COLUMN_IS_HIDDEN = "is_hidden";

    // Database creation sql statement
    private static final String RECENT_CREATE =
            "CREATE TABLE " + TABLE_RECENT + " ("
                    + BaseColumns._ID + " TEXT PRIMARY KEY,"
                    + COLUMN_URI + " TEXT NOT NULL,"
                    + COLUMN_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + COLUMN_IS_HIDDEN + " BOOLEAN DEFAULT 0"
                    + ")";

    /**
     * The date default gives each inserted row the current UTC time as text.
     */
    private static final String MY_STYLES_CREATE =
            "CREATE TABLE " + TABLE_MY_STYLES + " ("
                    + BaseColumns._ID + " TEXT PRIMARY KEY,"
                    + COLUMN_URI + " TEXT NOT NULL,"
                    + COLUMN_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
                    + COLUMN_IS_HIDDEN + " BOOLEAN DEFAULT 0"
                    + ")";

    private final Context mContext;
    /**
     * volatile so that a thread skipping the lock in getInstance still sees a fully built
     * instance.
     */
    private static volatile DbImpl _instance;

    /**
     * Double-checked locking: the field is read once without the lock and again inside it, so at
     * most one helper is built even when threads race. Only the application context is kept, so a
     * passed-in activity is not held.
     */
    public static DbImpl getInstance(Context context) {
        DbImpl instance = _instance;
        if (instance == null) {
            synchronized (DbImpl.class) {
                instance = _instance;
                if (instance == null) {
                    instance = new DbImpl(context.getApplicationContext());
                    _instance = instance;
                }
            }
        }
        return instance;
    }

    private DbImpl(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Force a check for the database file
        try {
            // Opening here makes a locked database fail during construction. After a first failure
            // the open is retried once, and a second failure propagates out of getInstance.
            super.getWritableDatabase();
        } catch (Throwable t) {
            Log.i(TAG, "Database is locked, trying to kill any zombie processes.", t);
            killAnyZombieProcesses();
            super.getWritableDatabase();
        }
    }

    /**
     * Runs ps and reads its header to find the PID and USER columns. It then kills each listed
     * process whose user maps to this app's UID, skipping its own PID and any line whose last
     * field is ps. Errors anywhere are logged, not thrown.
     */
    private static void killAnyZombieProcesses() {
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            Process ps = Runtime.getRuntime().exec("ps");
            is = ps.getInputStream();
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr, 2048);
            String headerOutput = br.readLine();
            // The column positions are cached in static fields, so the header is parsed only while
            // either is unset. Example: a header USER PID PPID NAME gives sUserColumn 0 and
            // sPidColumn 1.
            if ((sPidColumn == -1) || (sUserColumn == -1)) {
                StringTokenizer st = new StringTokenizer(headerOutput);
                int tokenSoFar = 0;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("PID".equalsIgnoreCase(token)) {
                        sPidColumn = tokenSoFar;
                    } else if ("USER".equalsIgnoreCase(token)) {
                        sUserColumn = tokenSoFar;
                    }
                    tokenSoFar += 1;
                }
            }
            int myPid = android.os.Process.myPid();
            int myUid = android.os.Process.myUid();
            String psOutput = null;
            while ((psOutput = br.readLine()) != null) {
                String[] psSplit = psOutput.split("\\s+");
                // If a header column was never found, its index stays -1, the array access throws,
                // and the catch below ends the scan.
                if ((psSplit.length > sPidColumn)
                        && (psSplit.length > sUserColumn)) {
                    int tempUid = android.os.Process.getUidForName(psSplit[sUserColumn]);
                    if (tempUid == myUid) {
                        // Skip the ps process itself.
                        if (!"ps".equalsIgnoreCase(psSplit[psSplit.length - 1])) {
                            int tempPid = Integer.parseInt(psSplit[sPidColumn]);
                            if (tempPid != myPid) {
                                android.os.Process.killProcess(tempPid);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.i(TAG, "Finding zombie processes throws", t);
        } finally {
            // Readers are closed innermost first, and each close has its own catch so one failure
            // does not skip the rest.
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable tt) {
                    tt.printStackTrace();
                }
            }
        }
    }

    static int sUserColumn = -1;
    static int sPidColumn = -1;

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Dropping first lets this method rebuild the tables from scratch, as onUpgrade does when
        // its transaction throws.
        database.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", TABLE_RECENT));
        database.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", TABLE_MY_STYLES));

        database.execSQL(RECENT_CREATE);
        database.execSQL(MY_STYLES_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // The transaction holds no statements, so a normal run leaves both tables and their rows
        // in place. onCreate drops and recreates them only if beginTransaction or
        // setTransactionSuccessful throws.
        boolean updateSuccessful = false;
        try {
            db.beginTransaction();
            db.setTransactionSuccessful();
            updateSuccessful = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (!updateSuccessful) {
            onCreate(db);
        }
    }
}
