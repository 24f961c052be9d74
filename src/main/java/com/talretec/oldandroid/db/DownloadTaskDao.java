/*
 * The greenDAO mapping between DownloadTask and the DOWNLOAD_TASK table, keyed by a Long in the
 * _id column. Properties lists the eight columns by ordinal, and createTable and dropTable hold
 * the DDL. bindValues writes an entity into a statement, and the two readEntity methods read a
 * cursor row starting at an offset. updateKeyAfterInsert copies the new row id back into the
 * entity. Every one of these uses the same column order, 0 to 7, which must stay aligned across
 * all of them.
 */
package com.talretec.oldandroid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_TASK".
*/
public class DownloadTaskDao extends AbstractDao<DownloadTask, Long> {

    /**
     * The same name is written literally in the SQL of createTable and dropTable.
     */
    public static final String TABLENAME = "DOWNLOAD_TASK";

    /**
     * Properties of entity DownloadTask.
    */
    public static class Properties {
        /**
         * Ordinal 0 marks the primary key, and "_id" is the column name that Android's
         * CursorAdapter requires.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Share_link = new Property(1, String.class, "share_link", false, "SHARE_LINK");
        public final static Property Download_url = new Property(2, String.class, "download_url", false, "DOWNLOAD_URL");
        public final static Property Filename = new Property(3, String.class, "filename", false, "FILENAME");
        public final static Property Secret_key = new Property(4, String.class, "secret_key", false, "SECRET_KEY");
        public final static Property Cover_url = new Property(5, String.class, "cover_url", false, "COVER_URL");
        public final static Property Total_size = new Property(6, Long.class, "total_size", false, "TOTAL_SIZE");
        public final static Property State = new Property(7, Integer.class, "state", false, "STATE");
    }


    public DownloadTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so the statement then fails if the table already
        // exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never reuse the ids of deleted rows.
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_TASK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"SHARE_LINK\" TEXT," + // 1: share_link
                "\"DOWNLOAD_URL\" TEXT," + // 2: download_url
                "\"FILENAME\" TEXT," + // 3: filename
                "\"SECRET_KEY\" TEXT," + // 4: secret_key
                "\"COVER_URL\" TEXT," + // 5: cover_url
                "\"TOTAL_SIZE\" INTEGER," + // 6: total_size
                "\"STATE\" INTEGER);"); // 7: state
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_TASK\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadTask entity) {
        // Cleared first because the statement may be reused, and a null field skipped below must
        // leave its slot NULL rather than an earlier entity's value.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one above the Property ordinal, so id (ordinal 0) binds to 1
        // and state (ordinal 7) binds to 8.
        Long id = entity.getId();
        // A null id leaves _id NULL, so SQLite assigns the next row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String share_link = entity.getShare_link();
        if (share_link != null) {
            stmt.bindString(2, share_link);
        }
 
        String download_url = entity.getDownload_url();
        if (download_url != null) {
            stmt.bindString(3, download_url);
        }
 
        String filename = entity.getFilename();
        if (filename != null) {
            stmt.bindString(4, filename);
        }
 
        String secret_key = entity.getSecret_key();
        if (secret_key != null) {
            stmt.bindString(5, secret_key);
        }
 
        String cover_url = entity.getCover_url();
        if (cover_url != null) {
            stmt.bindString(6, cover_url);
        }
 
        Long total_size = entity.getTotal_size();
        if (total_size != null) {
            stmt.bindLong(7, total_size);
        }
 
        Integer state = entity.getState();
        if (state != null) {
            // The Integer state is widened to long for bindLong and read back with getInt.
            stmt.bindLong(8, state);
        }
    }

    @Override
    public Long getKey(DownloadTask entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public DownloadTask readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of the id column, and each field reads offset plus its
        // ordinal; the isNull checks keep NULL as null rather than the 0 that getLong or getInt
        // would return.
        DownloadTask entity = new DownloadTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // share_link
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // download_url
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // filename
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // secret_key
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // cover_url
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // total_size
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // state
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadTask entity, int offset) {
        // Refreshes an existing object in place, using the same column order and null handling as
        // the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShare_link(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDownload_url(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFilename(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSecret_key(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCover_url(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTotal_size(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    @Override
    protected Long updateKeyAfterInsert(DownloadTask entity, long rowId) {
        // The insert's rowId becomes the entity's id, so a later update or delete of this object
        // reaches the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset+0, and a NULL there yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
