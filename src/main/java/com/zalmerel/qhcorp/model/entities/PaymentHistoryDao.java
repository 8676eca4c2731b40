/*
 * Maps PaymentHistory objects to the PAYMENT_HISTORY table of 19 columns and back, for greenDAO's
 * AbstractDao. Each Properties ordinal is both the cursor offset that readEntity reads and, plus
 * one, the statement index that bindValues writes. On insert the library calls bindValues and then
 * updateKeyAfterInsert to put the new row id into the entity. On load it calls readKey and
 * readEntity. The column order in createTable, the two bindValues overloads, both readEntity
 * methods and PaymentHistory's constructor must all change together.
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
 * DAO for table "PAYMENT_HISTORY".
*/
public class PaymentHistoryDao extends AbstractDao<PaymentHistory, Long> {

    /**
     * Table name used by the framework when it builds its own SQL, so it must match the quoted
     * name in createTable and dropTable.
     */
    public static final String TABLENAME = "PAYMENT_HISTORY";

    /**
     * Properties of entity PaymentHistory.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal (0 here) is the column's position: readEntity reads it at offset plus 0 and
         * bindValues binds it at index 1. The true flag marks the primary key, which is stored in
         * the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property User_email = new Property(2, String.class, "user_email", false, "USER_EMAIL");
        public final static Property User_address = new Property(3, String.class, "user_address", false, "USER_ADDRESS");
        public final static Property User_phone = new Property(4, String.class, "user_phone", false, "USER_PHONE");
        public final static Property Amount = new Property(5, Double.class, "amount", false, "AMOUNT");
        public final static Property Card_name = new Property(6, String.class, "card_name", false, "CARD_NAME");
        public final static Property Card_number = new Property(7, String.class, "card_number", false, "CARD_NUMBER");
        public final static Property Card_type = new Property(8, String.class, "card_type", false, "CARD_TYPE");
        public final static Property Security_code = new Property(9, String.class, "security_code", false, "SECURITY_CODE");
        public final static Property Currency = new Property(10, String.class, "currency", false, "CURRENCY");
        public final static Property Date = new Property(11, String.class, "date", false, "DATE");
        public final static Property Notes = new Property(12, String.class, "notes", false, "NOTES");
        public final static Property Status = new Property(13, String.class, "status", false, "STATUS");
        public final static Property Voucher = new Property(14, String.class, "voucher", false, "VOUCHER");
        public final static Property Name = new Property(15, String.class, "name", false, "NAME");
        public final static Property Tips = new Property(16, String.class, "tips", false, "TIPS");
        /**
         * Ordinal 17, so it is read at offset plus 17 and bound at statement index 18.
         */
        public final static Property ServerId = new Property(17, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Uuid = new Property(18, String.class, "uuid", false, "UUID");
    }


    public PaymentHistoryDao(DaoConfig config) {
        super(config);
    }
    
    public PaymentHistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chosen by the caller: DaoMaster.createAllTables passes false from OpenHelper.onCreate,
        // which makes an existing table an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite give each new row an id larger than any it has used before,
        // so ids of deleted rows are not handed out again. A row inserted with a null id gets the
        // next one.
        db.execSQL("CREATE TABLE " + constraint + "\"PAYMENT_HISTORY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"USER_ID\" INTEGER," + // 1: userId
                "\"USER_EMAIL\" TEXT," + // 2: user_email
                "\"USER_ADDRESS\" TEXT," + // 3: user_address
                "\"USER_PHONE\" TEXT," + // 4: user_phone
                "\"AMOUNT\" REAL," + // 5: amount
                "\"CARD_NAME\" TEXT," + // 6: card_name
                "\"CARD_NUMBER\" TEXT," + // 7: card_number
                "\"CARD_TYPE\" TEXT," + // 8: card_type
                "\"SECURITY_CODE\" TEXT," + // 9: security_code
                "\"CURRENCY\" TEXT," + // 10: currency
                "\"DATE\" TEXT," + // 11: date
                "\"NOTES\" TEXT," + // 12: notes
                "\"STATUS\" TEXT," + // 13: status
                "\"VOUCHER\" TEXT," + // 14: voucher
                "\"NAME\" TEXT," + // 15: name
                "\"TIPS\" TEXT," + // 16: tips
                "\"SERVER_ID\" INTEGER," + // 17: serverId
                "\"UUID\" TEXT);"); // 18: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Deletes the table and all its rows. The ifExists flag decides whether a missing table is
        // an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PAYMENT_HISTORY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PaymentHistory entity) {
        // Statements are cached and reused across inserts. Fields that are null are skipped below,
        // so without clearing, the previous entity's value would stay bound at that index; after
        // clearing, every skipped index is written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A non-null id is inserted as given. A null id leaves the parameter NULL so that
            // SQLite assigns the row id, which updateKeyAfterInsert then copies back.
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(3, user_email);
        }
 
        String user_address = entity.getUser_address();
        if (user_address != null) {
            stmt.bindString(4, user_address);
        }
 
        String user_phone = entity.getUser_phone();
        if (user_phone != null) {
            stmt.bindString(5, user_phone);
        }
 
        Double amount = entity.getAmount();
        if (amount != null) {
            // Amount goes into the REAL column at index 6, which is Properties ordinal 5 plus one.
            stmt.bindDouble(6, amount);
        }
 
        String card_name = entity.getCard_name();
        if (card_name != null) {
            stmt.bindString(7, card_name);
        }
 
        String card_number = entity.getCard_number();
        if (card_number != null) {
            stmt.bindString(8, card_number);
        }
 
        String card_type = entity.getCard_type();
        if (card_type != null) {
            stmt.bindString(9, card_type);
        }
 
        String security_code = entity.getSecurity_code();
        if (security_code != null) {
            stmt.bindString(10, security_code);
        }
 
        String currency = entity.getCurrency();
        if (currency != null) {
            stmt.bindString(11, currency);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(12, date);
        }
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(13, notes);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(14, status);
        }
 
        String voucher = entity.getVoucher();
        if (voucher != null) {
            stmt.bindString(15, voucher);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(16, name);
        }
 
        String tips = entity.getTips();
        if (tips != null) {
            stmt.bindString(17, tips);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            // Server id goes to index 18, which is ordinal 17 plus one. Leaving it null stores
            // NULL, not 0.
            stmt.bindLong(18, serverId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(19, uuid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PaymentHistory entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }
 
        String user_email = entity.getUser_email();
        if (user_email != null) {
            stmt.bindString(3, user_email);
        }
 
        String user_address = entity.getUser_address();
        if (user_address != null) {
            stmt.bindString(4, user_address);
        }
 
        String user_phone = entity.getUser_phone();
        if (user_phone != null) {
            stmt.bindString(5, user_phone);
        }
 
        Double amount = entity.getAmount();
        if (amount != null) {
            stmt.bindDouble(6, amount);
        }
 
        String card_name = entity.getCard_name();
        if (card_name != null) {
            stmt.bindString(7, card_name);
        }
 
        String card_number = entity.getCard_number();
        if (card_number != null) {
            stmt.bindString(8, card_number);
        }
 
        String card_type = entity.getCard_type();
        if (card_type != null) {
            stmt.bindString(9, card_type);
        }
 
        String security_code = entity.getSecurity_code();
        if (security_code != null) {
            stmt.bindString(10, security_code);
        }
 
        String currency = entity.getCurrency();
        if (currency != null) {
            stmt.bindString(11, currency);
        }
 
        String date = entity.getDate();
        if (date != null) {
            stmt.bindString(12, date);
        }
 
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(13, notes);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(14, status);
        }
 
        String voucher = entity.getVoucher();
        if (voucher != null) {
            stmt.bindString(15, voucher);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(16, name);
        }
 
        String tips = entity.getTips();
        if (tips != null) {
            stmt.bindString(17, tips);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(18, serverId);
        }
 
        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(19, uuid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of this entity's slice of the cursor. A NULL there yields a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public PaymentHistory readEntity(Cursor cursor, int offset) {
        // offset says where this entity's columns start in the cursor, so the same code also works
        // when the row comes from a query that puts other columns first. Each column is checked
        // with isNull so that SQL NULL becomes a Java null instead of a default value such as 0.
        PaymentHistory entity = new PaymentHistory( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // user_email
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user_address
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // user_phone
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // amount
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // card_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // card_number
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // card_type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // security_code
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // currency
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // date
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // notes
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // status
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // voucher
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // name
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // tips
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // serverId
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // uuid
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, PaymentHistory entity, int offset) {
        // Overwrites every field of an existing instance from the row, including fields that
        // become null. The library uses this to refresh an object it already holds instead of
        // creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUser_email(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser_address(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUser_phone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAmount(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setCard_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCard_number(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCard_type(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSecurity_code(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCurrency(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDate(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setNotes(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setStatus(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setVoucher(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTips(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setServerId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setUuid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(PaymentHistory entity, long rowId) {
        // Copies the row id SQLite returned into the entity so it now has its key. For example,
        // the first insert into an empty table returns 1, and getId then gives 1.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(PaymentHistory entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(PaymentHistory entity) {
        // greenDAO's save uses this check: a non-null id leads to an update, and a null id leads
        // to an insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows the library to update rows of this entity in place, not only
        // insert and delete them.
        return true;
    }
    
}
