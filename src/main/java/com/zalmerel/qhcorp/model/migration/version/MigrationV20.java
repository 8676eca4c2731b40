/*
 * Database step for schema version 20 adds a server-id column (INTEGER) and a UUID column (TEXT)
 * to the payment history table. Each ALTER runs in its own try, so if one fails, for example
 * because its column already exists, the other still runs.
 */
package com.zalmerel.qhcorp.model.migration.version;

import android.database.sqlite.SQLiteException;

import com.zalmerel.qhcorp.model.entities.PaymentHistoryDao;
import com.zalmerel.qhcorp.model.migration.DbOpenHelper;

import org.greenrobot.greendao.database.Database;

public class MigrationV20 implements DbOpenHelper.Migration {

    @Override
    public Integer getVersion() {
        return 20;
    }

    @Override
    public void runMigration(Database db) {
        try {
            db.execSQL("ALTER TABLE PAYMENT_HISTORY ADD COLUMN '" + PaymentHistoryDao.Properties.ServerId.columnName + "' INTEGER;");
        } catch (SQLiteException ce) {
            // Ignored
        }

        try {
            db.execSQL("ALTER TABLE PAYMENT_HISTORY ADD COLUMN '" + PaymentHistoryDao.Properties.Uuid.columnName + "' TEXT;");
        } catch (SQLiteException ce) {
            // Ignored
        }
    }
}
