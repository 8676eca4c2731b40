/*
 * Takes over schema upgrades from the generated greenDAO open helper. onUpgrade logs both
 * versions, walks the list that getMigrations builds anew on each call, and hands the database to
 * each migration in range, one after another. A migration is any implementation of the nested
 * Migration interface, which reports its version and makes its own changes on the Database it is
 * given.
 */
package com.zalmerel.qhcorp.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalmerel.qhcorp.model.entities.DaoMaster;
import com.zalmerel.qhcorp.model.migration.version.MigrationV20;

import org.greenrobot.greendao.database.Database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the stored data on a schema upgrade: runs every known migration whose version lies in
 * (oldVersion, newVersion], in version order.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);
        for (Migration migration : getMigrations()) {
            // The lower bound is exclusive and the upper inclusive: a migration of version 20 runs
            // on an upgrade from 19 to 20 or to 21, but not on one from 20 to 21.
            if (oldVersion < migration.getVersion() && migration.getVersion() <= newVersion) {
                migration.runMigration(db);
            }
        }
    }

    private List<Migration> getMigrations() {
        List<Migration> migrations = new ArrayList<>();
        migrations.add(new MigrationV20());

        // Sorting makes the run order follow the versions, whatever order the migrations are added
        // in.
        Collections.sort(migrations, new Comparator<Migration>() {
            @Override
            public int compare(Migration m1, Migration m2) {
                return m1.getVersion().compareTo(m2.getVersion());
            }
        });
        return migrations;
    }

    public interface Migration {
        Integer getVersion();

        void runMigration(Database db);
    }
}
