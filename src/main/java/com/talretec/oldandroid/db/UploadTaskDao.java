/*
 * Maps UploadTask objects to rows of the UPLOAD_TASK SQLite table for the greenDAO AbstractDao
 * base class. The Properties ordinals, the column order in createTable, the statement bind indexes
 * (ordinal plus one) and the cursor offsets all follow the same 0 to 14 sequence, so a column
 * added or moved must be changed in all four places. On insert, bindValues supplies the values,
 * SQLite assigns the key when id is null, and updateKeyAfterInsert copies that key back; on load,
 * readKey and readEntity rebuild the key and the object from a cursor row.
 */
package com.talretec.oldandroid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

/**
 * DAO for table "UPLOAD_TASK".
*/
public class UploadTaskDao extends AbstractDao<UploadTask, Long> {

    /**
     * createTable and dropTable spell the table name again inside their SQL strings, so renaming
     * the table means changing those strings as well.
     */
    public static final String TABLENAME = "UPLOAD_TASK";

    /**
     * Properties of entity UploadTask.
    */
    public static class Properties {
        /**
         * Only Id is flagged as the primary key and maps to the column _id; the first argument of
         * each Property is its ordinal, which is also the column's position in a row.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Filepath = new Property(1, String.class, "filepath", false, "FILEPATH");
        public final static Property Filesize = new Property(2, long.class, "filesize", false, "FILESIZE");
        public final static Property Encrypt_path = new Property(3, String.class, "encrypt_path", false, "ENCRYPT_PATH");
        public final static Property Encrypt_key = new Property(4, String.class, "encrypt_key", false, "ENCRYPT_KEY");
        public final static Property File_hash = new Property(5, String.class, "file_hash", false, "FILE_HASH");
        public final static Property Work_dir = new Property(6, String.class, "work_dir", false, "WORK_DIR");
        public final static Property Video_suffix = new Property(7, String.class, "video_suffix", false, "VIDEO_SUFFIX");
        /**
         * Declared as Date but kept in an INTEGER column holding epoch milliseconds, converted by
         * bindValues and readEntity.
         */
        public final static Property CreateDate = new Property(8, java.util.Date.class, "createDate", false, "CREATE_DATE");
        public final static Property Url = new Property(9, String.class, "url", false, "URL");
        public final static Property Category_id = new Property(10, int.class, "category_id", false, "CATEGORY_ID");
        public final static Property Price = new Property(11, int.class, "price", false, "PRICE");
        public final static Property Duration = new Property(12, int.class, "duration", false, "DURATION");
        public final static Property Videowidth = new Property(13, int.class, "videowidth", false, "VIDEOWIDTH");
        public final static Property Videoheight = new Property(14, int.class, "videoheight", false, "VIDEOHEIGHT");
    }


    public UploadTaskDao(de.greenrobot.dao.internal.DaoConfig config) {
        super(config);
    }
    
    public UploadTaskDao(de.greenrobot.dao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // VIDEO_SUFFIX is the only column besides _id without NOT NULL, which matches the two null
        // checks in bindValues and readEntity.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_TASK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"FILEPATH\" TEXT NOT NULL ," + // 1: filepath
                "\"FILESIZE\" INTEGER NOT NULL ," + // 2: filesize
                "\"ENCRYPT_PATH\" TEXT NOT NULL ," + // 3: encrypt_path
                "\"ENCRYPT_KEY\" TEXT NOT NULL ," + // 4: encrypt_key
                "\"FILE_HASH\" TEXT NOT NULL ," + // 5: file_hash
                "\"WORK_DIR\" TEXT NOT NULL ," + // 6: work_dir
                "\"VIDEO_SUFFIX\" TEXT," + // 7: video_suffix
                "\"CREATE_DATE\" INTEGER NOT NULL ," + // 8: createDate
                "\"URL\" TEXT NOT NULL ," + // 9: url
                "\"CATEGORY_ID\" INTEGER NOT NULL ," + // 10: category_id
                "\"PRICE\" INTEGER NOT NULL ," + // 11: price
                "\"DURATION\" INTEGER NOT NULL ," + // 12: duration
                "\"VIDEOWIDTH\" INTEGER NOT NULL ," + // 13: videowidth
                "\"VIDEOHEIGHT\" INTEGER NOT NULL );"); // 14: videoheight
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw an
        // SQLException.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_TASK\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UploadTask entity) {
        // A reused statement may still hold values from the previous entity; clearing first makes
        // a skipped id or video_suffix bind as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, so the AUTOINCREMENT column picks the next row id on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null with IllegalArgumentException, so filepath and the
        // other NOT NULL string fields must be set before insert or update.
        stmt.bindString(2, entity.getFilepath());
        stmt.bindLong(3, entity.getFilesize());
        stmt.bindString(4, entity.getEncrypt_path());
        stmt.bindString(5, entity.getEncrypt_key());
        stmt.bindString(6, entity.getFile_hash());
        stmt.bindString(7, entity.getWork_dir());
 
        String video_suffix = entity.getVideo_suffix();
        if (video_suffix != null) {
            stmt.bindString(8, video_suffix);
        }
        // Stored as milliseconds since the epoch, for example a Date one second after the epoch
        // binds 1000; a null createDate throws NullPointerException here.
        stmt.bindLong(9, entity.getCreateDate().getTime());
        stmt.bindString(10, entity.getUrl());
        stmt.bindLong(11, entity.getCategory_id());
        stmt.bindLong(12, entity.getPrice());
        stmt.bindLong(13, entity.getDuration());
        stmt.bindLong(14, entity.getVideowidth());
        stmt.bindLong(15, entity.getVideoheight());
    }

    @Override
    public Long getKey(UploadTask entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates for this entity type.
        return true;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public UploadTask readEntity(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so the mapping
        // still works when its columns do not start at 0; only id and video_suffix are checked for
        // NULL, matching the nullable columns.
        UploadTask entity = new UploadTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // filepath
            cursor.getLong(offset + 2), // filesize
            cursor.getString(offset + 3), // encrypt_path
            cursor.getString(offset + 4), // encrypt_key
            cursor.getString(offset + 5), // file_hash
            cursor.getString(offset + 6), // work_dir
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // video_suffix
            new java.util.Date(cursor.getLong(offset + 8)), // createDate
            cursor.getString(offset + 9), // url
            cursor.getInt(offset + 10), // category_id
            cursor.getInt(offset + 11), // price
            cursor.getInt(offset + 12), // duration
            cursor.getInt(offset + 13), // videowidth
            cursor.getInt(offset + 14) // videoheight
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UploadTask entity, int offset) {
        // Refills an existing object in place with the same column mapping as the
        // constructor-based readEntity above, so the two must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFilepath(cursor.getString(offset + 1));
        entity.setFilesize(cursor.getLong(offset + 2));
        entity.setEncrypt_path(cursor.getString(offset + 3));
        entity.setEncrypt_key(cursor.getString(offset + 4));
        entity.setFile_hash(cursor.getString(offset + 5));
        entity.setWork_dir(cursor.getString(offset + 6));
        entity.setVideo_suffix(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCreateDate(new java.util.Date(cursor.getLong(offset + 8)));
        entity.setUrl(cursor.getString(offset + 9));
        entity.setCategory_id(cursor.getInt(offset + 10));
        entity.setPrice(cursor.getInt(offset + 11));
        entity.setDuration(cursor.getInt(offset + 12));
        entity.setVideowidth(cursor.getInt(offset + 13));
        entity.setVideoheight(cursor.getInt(offset + 14));
     }
    
    @Override
    protected Long updateKeyAfterInsert(UploadTask entity, long rowId) {
        // rowId is the key SQLite assigned on insert; writing it into the entity lets later
        // updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at offset, returning null when it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
