/*
 * Maps the Nauta entity to the NAUTA table for greenDAO. Properties fixes each field's ordinal and
 * column name, and createTable and dropTable issue the DDL. bindValues writes fields into
 * statement parameters at ordinal plus one, and both readEntity forms read columns starting at a
 * cursor offset. The key is the long _id column; after an insert the generated row id is written
 * back into the entity. Properties ordinals, the CREATE TABLE column order, bind positions and
 * cursor offsets must stay in step, or values land in the wrong columns.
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
 * DAO for table "NAUTA".
*/
public class NautaDao extends AbstractDao<Nauta, Long> {

    public static final String TABLENAME = "NAUTA";

    /**
     * Properties of entity Nauta.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Arguments are ordinal, Java type, field name, primary-key flag and column name; only Id
         * carries the flag, and its column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserEmail = new Property(1, String.class, "userEmail", false, "USER_EMAIL");
        public final static Property UserPassword = new Property(2, String.class, "userPassword", false, "USER_PASSWORD");
        public final static Property IncomingServerName = new Property(3, String.class, "incomingServerName", false, "INCOMING_SERVER_NAME");
        public final static Property IncomingServerPort = new Property(4, Integer.class, "incomingServerPort", false, "INCOMING_SERVER_PORT");
        public final static Property OutgoingServerName = new Property(5, String.class, "outgoingServerName", false, "OUTGOING_SERVER_NAME");
        public final static Property OutgoingServerPort = new Property(6, Integer.class, "outgoingServerPort", false, "OUTGOING_SERVER_PORT");
        public final static Property Timeout = new Property(7, Integer.class, "timeout", false, "TIMEOUT");
    }


    public NautaDao(DaoConfig config) {
        super(config);
    }
    
    public NautaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The trailing space lets the clause sit between CREATE TABLE and the name: true gives
        // CREATE TABLE IF NOT EXISTS "NAUTA" (...), false gives CREATE TABLE "NAUTA" (...), which
        // fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"NAUTA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USER_EMAIL\" TEXT," + // 1: userEmail
                "\"USER_PASSWORD\" TEXT," + // 2: userPassword
                "\"INCOMING_SERVER_NAME\" TEXT," + // 3: incomingServerName
                "\"INCOMING_SERVER_PORT\" INTEGER," + // 4: incomingServerPort
                "\"OUTGOING_SERVER_NAME\" TEXT," + // 5: outgoingServerName
                "\"OUTGOING_SERVER_PORT\" INTEGER," + // 6: outgoingServerPort
                "\"TIMEOUT\" INTEGER);"); // 7: timeout
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the statement fails when the table is absent; true yields DROP TABLE
        // IF EXISTS "NAUTA".
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NAUTA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Nauta entity) {
        // Null fields are skipped below, so clearing first makes their parameters NULL instead of
        // keeping values bound from an earlier entity on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which lets SQLite choose the INTEGER PRIMARY KEY
        // value on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userEmail = entity.getUserEmail();
        if (userEmail != null) {
            stmt.bindString(2, userEmail);
        }
 
        String userPassword = entity.getUserPassword();
        if (userPassword != null) {
            stmt.bindString(3, userPassword);
        }
 
        String incomingServerName = entity.getIncomingServerName();
        if (incomingServerName != null) {
            stmt.bindString(4, incomingServerName);
        }
 
        Integer incomingServerPort = entity.getIncomingServerPort();
        if (incomingServerPort != null) {
            // Integer ports and timeout are widened to long for bindLong, e.g. 110 binds as 110L.
            stmt.bindLong(5, incomingServerPort);
        }
 
        String outgoingServerName = entity.getOutgoingServerName();
        if (outgoingServerName != null) {
            stmt.bindString(6, outgoingServerName);
        }
 
        Integer outgoingServerPort = entity.getOutgoingServerPort();
        if (outgoingServerPort != null) {
            stmt.bindLong(7, outgoingServerPort);
        }
 
        Integer timeout = entity.getTimeout();
        if (timeout != null) {
            // Position 8 is Timeout's ordinal 7 plus one, the last of the eight columns.
            stmt.bindLong(8, timeout);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Nauta entity) {
        // Same bindings for the platform SQLiteStatement; keep it identical to the
        // DatabaseStatement version.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String userEmail = entity.getUserEmail();
        if (userEmail != null) {
            stmt.bindString(2, userEmail);
        }
 
        String userPassword = entity.getUserPassword();
        if (userPassword != null) {
            stmt.bindString(3, userPassword);
        }
 
        String incomingServerName = entity.getIncomingServerName();
        if (incomingServerName != null) {
            stmt.bindString(4, incomingServerName);
        }
 
        Integer incomingServerPort = entity.getIncomingServerPort();
        if (incomingServerPort != null) {
            stmt.bindLong(5, incomingServerPort);
        }
 
        String outgoingServerName = entity.getOutgoingServerName();
        if (outgoingServerName != null) {
            stmt.bindString(6, outgoingServerName);
        }
 
        Integer outgoingServerPort = entity.getOutgoingServerPort();
        if (outgoingServerPort != null) {
            stmt.bindLong(7, outgoingServerPort);
        }
 
        Integer timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(8, timeout);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, so it sits at offset itself.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Nauta readEntity(Cursor cursor, int offset) {
        // Offset is where this entity's columns begin in the cursor; with offset 3, id comes from
        // column 3 and timeout from column 10. The isNull checks keep NULL columns as null fields.
        Nauta entity = new Nauta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // userEmail
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userPassword
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // incomingServerName
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // incomingServerPort
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // outgoingServerName
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // outgoingServerPort
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // timeout
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Nauta entity, int offset) {
        // Refills an existing instance in place with the same offsets and null handling as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserEmail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIncomingServerName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIncomingServerPort(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setOutgoingServerName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setOutgoingServerPort(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setTimeout(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Nauta entity, long rowId) {
        // Stores the row id from the insert as the entity's id and returns it as the key, so an
        // entity inserted with a null id learns its generated key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Nauta entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(Nauta entity) {
        // Unlike getKey there is no null check, so a null entity throws NullPointerException; a
        // Nauta from the no-argument constructor has id 1 and so counts as keyed.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Always true: Nauta has a setter for every column, which the in-place readEntity and
        // updateKeyAfterInsert use.
        return true;
    }
    
}
