/*
 * A per-session container that DaoMaster.newSession creates. For each of the four DAO classes it
 * clones the registered DaoConfig, gives the clone an identity scope of the requested type, builds
 * the DAO on it and registers the DAO under its entity class. Cloning keeps each identity scope
 * inside its own session, so separate sessions do not share cached entities. The getters return
 * the DAOs built here.
 */
package com.talretec.oldandroid.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds one DAO per table, each with its own copy of the master's config and identity scope.
*/
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downloadTaskDaoConfig;
    private final DaoConfig uploadTaskDaoConfig;
    private final DaoConfig uploadCaptureDaoConfig;
    private final DaoConfig uploadTagDaoConfig;

    private final DownloadTaskDao downloadTaskDao;
    private final UploadTaskDao uploadTaskDao;
    private final UploadCaptureDao uploadCaptureDao;
    private final UploadTagDao uploadTagDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each DAO class; DaoMaster's constructor registers all
        // four, and a missing one would make clone throw a NullPointerException.
        downloadTaskDaoConfig = daoConfigMap.get(DownloadTaskDao.class).clone();
        // The scope type comes from the caller, Session by default through newSession().
        downloadTaskDaoConfig.initIdentityScope(type);

        uploadTaskDaoConfig = daoConfigMap.get(UploadTaskDao.class).clone();
        uploadTaskDaoConfig.initIdentityScope(type);

        uploadCaptureDaoConfig = daoConfigMap.get(UploadCaptureDao.class).clone();
        uploadCaptureDaoConfig.initIdentityScope(type);

        uploadTagDaoConfig = daoConfigMap.get(UploadTagDao.class).clone();
        uploadTagDaoConfig.initIdentityScope(type);

        downloadTaskDao = new DownloadTaskDao(downloadTaskDaoConfig, this);
        uploadTaskDao = new UploadTaskDao(uploadTaskDaoConfig, this);
        uploadCaptureDao = new UploadCaptureDao(uploadCaptureDaoConfig, this);
        uploadTagDao = new UploadTagDao(uploadTagDaoConfig, this);

        // Registering by entity class lets the base session's generic calls find the right DAO for
        // an entity object.
        registerDao(DownloadTask.class, downloadTaskDao);
        registerDao(UploadTask.class, uploadTaskDao);
        registerDao(UploadCapture.class, uploadCaptureDao);
        registerDao(UploadTag.class, uploadTagDao);
    }
    
    public DownloadTaskDao getDownloadTaskDao() {
        return downloadTaskDao;
    }

    public UploadTaskDao getUploadTaskDao() {
        return uploadTaskDao;
    }

    public UploadCaptureDao getUploadCaptureDao() {
        return uploadCaptureDao;
    }

    public UploadTagDao getUploadTagDao() {
        return uploadTagDao;
    }

}
