/*
 * Maps UploadTag entities to rows of UPLOAD_TAG the same way the capture DAO does. The static
 * methods create and drop the table, bindValues fills the statement parameters, and readEntity and
 * readKey read the cursor columns back. The Property ordinals 0 to 2, the column order in
 * createTable, the bind indices 1 to 3 and the cursor offsets offset+0 to offset+2 have to stay
 * aligned.
 */
package com.talretec.oldandroid.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "UPLOAD_TAG".
*/
public class UploadTagDao extends AbstractDao<UploadTag, Long> {

    public static final String TABLENAME = "UPLOAD_TAG";

    /**
     * Properties of entity UploadTag.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag makes _id the key that getKey and readKey work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(1, Long.class, "taskId", false, "TASK_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
    }


    public UploadTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TASK_ID is a plain INTEGER with no foreign-key constraint, so the table itself does not
        // tie a tag to an existing task row.
        db.execSQL("CREATE TABLE " + constraint + "\"UPLOAD_TAG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TASK_ID\" INTEGER," + // 1: taskId
                "\"NAME\" TEXT);"); // 2: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UPLOAD_TAG\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UploadTag entity) {
        // Clearing matters because the statement is reused; a null field is then written as NULL
        // and not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(2, taskId);
        }
 
        String name = entity.getName();
        // A null name leaves parameter 3 unbound, so the column is stored as NULL.
        if (name != null) {
            stmt.bindString(3, name);
        }
    }

    @Override
    public Long getKey(UploadTag entity) {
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
    public UploadTag readEntity(Cursor cursor, int offset) {
        // Arguments follow the ordinals id, taskId, name; a NULL column becomes a null field.
        UploadTag entity = new UploadTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // taskId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // name
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UploadTag entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected Long updateKeyAfterInsert(UploadTag entity, long rowId) {
        // Stores the rowid SQLite assigned on insert as the entity's id and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

}
