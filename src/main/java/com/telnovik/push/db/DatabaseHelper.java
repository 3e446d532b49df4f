/*
 * Owns the SQLite database for the three entity types through ORMLite. The constructor passes the
 * file name, schema version and pregenerated config resource; onCreate builds the tables, and
 * onUpgrade drops and rebuilds them. DAOs are fetched lazily, cached in fields and cleared by
 * close. The insert helpers reach the DAOs only through those getters, so the DAOs are created on
 * first use.
 */
package com.telnovik.push.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telnovik.main.R;
import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.Collection;
import com.telnovik.push.models.Message;
import com.telnovik.push.models.News;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "push.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which deletes every stored row
     * because the upgrade drops all tables.
     */
    private static final int DATABASE_VERSION = 15;
    private Dao<Message, String> mMessageDao = null;
    private Dao<Collection, String> mCollectionDao = null;
    private Dao<News, String> mNewsDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION,
                R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource cs) {
        try {
            Log.i(TAG, "onCreate");
            TableUtils.createTable(cs, Message.class);
            TableUtils.createTable(cs, Collection.class);
            TableUtils.createTable(cs, News.class);

        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // Rethrown unchecked because the overridden method cannot declare SQLException; tables
            // created before the failure remain.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource cs,
                          int oldVersion, int newVersion) {
        try {
            Log.i(TAG, "onUpgrade");
            // The true flag ignores drop errors, so a table missing from the old schema does not
            // abort the upgrade; oldVersion and newVersion are not consulted.
            TableUtils.dropTable(cs, Message.class, true);
            TableUtils.dropTable(cs, Collection.class, true);
            TableUtils.dropTable(cs, News.class, true);
            onCreate(database, cs);
        } catch (SQLException e) {
            Log.e(TAG, "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    public Dao<Message, String> getMessageDao() throws SQLException {
        // The DAO is fetched once and then reused until close resets the field.
        if (mMessageDao == null) {
            mMessageDao = getDao(Message.class);
        }
        return mMessageDao;
    }

    public Dao<Collection, String> getCollectionDao() throws SQLException {
        if (mCollectionDao == null) {
            mCollectionDao = getDao(Collection.class);
        }
        return mCollectionDao;
    }

    public Dao<News, String> getNewsDao() throws SQLException {
        if (mNewsDao == null) {
            mNewsDao = getDao(News.class);
        }
        return mNewsDao;
    }


    /**
     * createIfNotExists looks up the object's id and inserts only when no row has it, so a
     * duplicate id leaves the stored row unchanged. Errors are only logged, so the caller cannot
     * tell whether the insert happened.
     */
    public void insertMessage(Message newClip) {
        try {
            getMessageDao().createIfNotExists(newClip);
        } catch (SQLException e) {
            Log.e(TAG, "Can't insert single clip object");
            e.printStackTrace();
        }
    }

    public void insertCollection(Collection  collection) {
        try {
            getCollectionDao().createIfNotExists(collection);
        } catch (SQLException e) {
            Log.e(TAG, "Can't insert single clip object");
            e.printStackTrace();
        }
    }

    public void insertNews(News  news) {
        try {
            getNewsDao().createIfNotExists(news);
        } catch (SQLException e) {
            Log.e(TAG, "Can't insert single clip object");
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        // Dropping the cached DAOs after the connection closes makes the getters fetch new ones if
        // the helper is used again.
        mMessageDao = null;
        mCollectionDao = null;
        mNewsDao = null;
    }
}
