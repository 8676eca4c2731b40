/*
 * Maps User objects to the USER table of nine columns and back, for greenDAO's AbstractDao. Each
 * Properties ordinal is the cursor offset that readEntity reads and, plus one, the statement index
 * that bindValues writes. The date is converted between java.util.Date and epoch milliseconds both
 * when writing and when reading. After an insert, updateKeyAfterInsert stores the row id in the
 * entity. The column order in createTable, the two bindValues overloads, both readEntity methods
 * and User's constructor must stay in step.
 */
package com.zalmerel.qhcorp.model.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    /**
     * Table name the framework uses in its generated SQL. It must match the quoted name in
     * createTable and dropTable.
     */
    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key, stored in the "_id" column. It is read at offset plus 0 and bound at
         * statement index 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Lastname = new Property(2, String.class, "lastname", false, "LASTNAME");
        public final static Property User_email = new Property(3, String.class, "user_email", false, "USER_EMAIL");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property Phone_number = new Property(5, String.class, "phone_number", false, "PHONE_NUMBER");
        public final static Property Address = new Property(6, String.class, "address", false, "ADDRESS");
        public final static Property Parent = new Property(7, Long.class, "parent", false, "PARENT");
        /**
         * Declared with type java.util.Date, while the column is INTEGER. The conversion happens
         * in bindValues and readEntity.
         */
        public final static Property Date = new Property(8, java.util.Date.class, "date", false, "DATE");
    }


    public UserDao(DaoConfig config) {
        super(config);
    }
    
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chosen by the caller: OpenHelper.onCreate passes false through
        // DaoMaster.createAllTables.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The key has no AUTOINCREMENT, so a server id bound on insert is stored as given. A row
        // inserted with a null id gets a number SQLite chooses, which may match one a deleted row
        // used before.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LASTNAME\" TEXT," + // 2: lastname
                "\"USER_EMAIL\" TEXT," + // 3: user_email
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"PHONE_NUMBER\" TEXT," + // 5: phone_number
                "\"ADDRESS\" TEXT," + // 6: address
                "\"PARENT\" INTEGER," + // 7: parent
                "\"DATE\" INTEGER);"); // 8: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Removes the table and its rows. The ifExists flag decides whether a missing table is an
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clears values left from the last entity bound to this cached statement, so each null
        // field below is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // The server id is bound explicitly when present. An insert that reuses an id already
            // in the table fails on the primary key.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(3, lastname);
        }
 
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(4, user_email);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(6, phone_number);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(7, address);
        }
 
        Long parent = entity.getParent();
        if (parent != null) {
            stmt.bindLong(8, parent);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stores the date as milliseconds since the epoch, so a Date made with new Date(1000)
            // is saved as 1000 and read back as an equal Date.
            stmt.bindLong(9, date.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(3, lastname);
        }
 
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(4, user_email);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(5, description);
        }
 
        String phone_number = entity.getPhone_number();
        if (phone_number != null) {
            stmt.bindString(6, phone_number);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(7, address);
        }
 
        Long parent = entity.getParent();
        if (parent != null) {
            stmt.bindLong(8, parent);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(9, date.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from column 0 of this entity's slice of the cursor, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Builds a new User from the columns starting at offset. A NULL in DATE gives a null Date,
        // while any number there becomes new Date of that many milliseconds.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastname
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_email
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // description
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // phone_number
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // address
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // parent
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // date
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refreshes an existing instance in place. Every one of the nine columns is copied,
        // including NULLs, and the password field is left as it was.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastname(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_email(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPhone_number(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setAddress(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParent(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(User entity, long rowId) {
        // When the id was bound before the insert, the returned rowId is that same id. Otherwise
        // it is the number SQLite picked, which is now written into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(User entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(User entity) {
        // Because the id usually comes from the server, a user object read from JSON already
        // counts as keyed, so greenDAO's save sends it to update rather than insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows the library to update stored USER rows in place.
        return true;
    }
    
}
