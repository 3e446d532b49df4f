/*
 * Runs as a standalone program that writes the ORMLite table configuration for the three entity
 * classes to a file. DatabaseHelper loads it as the raw ormlite_config resource, so the file must
 * be regenerated whenever an entity's fields change.
 */
package com.telnovik.push.db;

import com.telnovik.push.logutil.Log;
import com.telnovik.push.models.Collection;
import com.telnovik.push.models.Message;
import com.telnovik.push.models.News;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    public static final String TAG = DatabaseConfigUtil.class.getSimpleName();

    /**
     * Every persisted entity must appear here, or the generated file has no entry for it.
     */
    private static final Class<?>[] CLASSES = new Class[]{Message.class,
            Collection.class, News.class};

    public static void main(String[] args) {
        try {
            System.out.println("### begin...");
            writeConfigFile("ormlite_config.txt", CLASSES);
            System.out.println("### end...");
        } catch (SQLException e) {
            Log.d(TAG, "SQLException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d(TAG, "IOException");
            e.printStackTrace();
        }
    }

}
