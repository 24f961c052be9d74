/*
 * Maps UploadCapture entities to rows of the UPLOAD_CAPTURE table for the greenDAO base class. The
 * static methods create and drop the table, bindValues writes an entity's fields into an insert or
 * update statement, and the two readEntity methods and readKey turn a cursor row back into fields.
 * Column order is the contract they all share: the Property ordinals 0 to 5, the column order in
 * createTable, the bind indices 1 to 6 (ordinal plus one) and the cursor offsets offset+0 to
 * offset+5 must stay in step, so a new column has to be added at the same position in each.
 */
package com.talretec.oldandroid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "UPLOAD_CAPTURE".
*/
public class UploadCaptureDao extends AbstractDao<UploadCapture, Long> {

    /**
     * The same name is also written out literally in the SQL of createTable and dropTable, so a
     * rename has to change all three.
     */
    public static final String TABLENAME = "UPLOAD_CAPTURE";

    /**
     * Properties of entity UploadCapture.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag true make _id the key column; each ordinal is the
         * position readEntity reads that field from.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(1, Long.class, "taskId", false, "TASK_ID");
        public final static Property Filepath = new Property(2, String.class, "filepath", false, "FILEPATH");
        public final static Property Width = new Property(3, Integer.class, "width", false, "WIDTH");
        public final static Property Height = new Property(4, Integer.class, "height", false, "HEIGHT");
        /**
         * The Boolean is kept in an INTEGER column as 1 or 0, see bindValues and readEntity.
         */
        public final static Property IsCover = new Property(5, Boolean.class, "isCover", false, "IS_COVER");
    }


    public UploadCaptureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite never reuse the id of a deleted row, and no column is NOT
        // NULL, so every field may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_CAPTURE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TASK_ID\" INTEGER," + // 1: taskId
                "\"FILEPATH\" TEXT," + // 2: filepath
                "\"WIDTH\" INTEGER," + // 3: width
                "\"HEIGHT\" INTEGER," + // 4: height
                "\"IS_COVER\" INTEGER);"); // 5: isCover
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_CAPTURE\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UploadCapture entity) {
        // The statement is reused, so clearing first makes a field that is null now stay unbound
        // (NULL) instead of keeping the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, which lets SQLite assign the next key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(2, taskId);
        }
 
        String filepath = entity.getFilepath();
        if (filepath != null) {
            stmt.bindString(3, filepath);
        }
 
        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(4, width);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(5, height);
        }
 
        Boolean isCover = entity.getIsCover();
        if (isCover != null) {
            // true is stored as 1 and false as 0, while a null isCover stays NULL, so all three
            // states survive the round trip.
            stmt.bindLong(6, isCover ? 1L: 0L);
        }
    }

    @Override
    public Long getKey(UploadCapture entity) {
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
    public UploadCapture readEntity(Cursor cursor, int offset) {
        // Arguments follow the column ordinals; each isNull check keeps a NULL column as a null
        // field rather than the 0 or false the cursor getters would return.
        UploadCapture entity = new UploadCapture( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // taskId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // filepath
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // width
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // height
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // isCover
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UploadCapture entity, int offset) {
        // Fills an existing entity in place from the same positions as the readEntity above, so
        // the two have to change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFilepath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWidth(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setHeight(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        // Any non-zero stored value reads back as true, e.g. 1 gives true and 0 gives false.
        entity.setIsCover(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }
    
    @Override
    protected Long updateKeyAfterInsert(UploadCapture entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so an entity inserted with a null id
        // carries its key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from offset+0, the same position readEntity takes the id from.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
