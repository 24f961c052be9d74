/*
 * Ends the user session. logout clears the stored uid and token, and gives every active download
 * task in the upload database state 2 and stops its DownloadManager. It then shows the given
 * message as an error toast and opens LoginActivity as a new task from the application context.
 */
package com.talretec.oldandroid.account;

import android.content.Intent;

import com.talretec.oldandroid.activity.LoginActivity;
import com.talretec.oldandroid.app.AppContext;
import com.talretec.oldandroid.util.ToastUtils;
import com.talretec.oldandroid.db.DownloadTask;
import com.talretec.oldandroid.download.DownloadManager;
import com.talretec.oldandroid.photo.UploadDbManager;
import com.talretec.oldandroid.prefs.UserInfo;

import java.util.List;

public class AccountManager {
	private static AccountManager instance;

	private AccountManager() {
	}

	/**
	 * 获取单例实例
	 */
	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}


	private void redirectToLogin(String toast) {
		ToastUtils.showError(toast);
		Intent intent = new Intent(AppContext.context, LoginActivity.class);
		// NEW_TASK is needed because the start comes from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppContext.context.startActivity(intent);
	}

	public void logout(String toast) {
		UserInfo.getInstance().clearUid();
		UserInfo.getInstance().clearToken();

		UploadDbManager dbManager = UploadDbManager.getInstance(AppContext.context);
		List<DownloadTask> downloadTasks = dbManager.queryActiveDownloadTasks();
		// A null list is skipped, so the redirect to login still happens.
		if (downloadTasks != null) {
			for (DownloadTask downloadTask : downloadTasks) {
				dbManager.updateDownloadState(downloadTask.getId(), 2);
				DownloadManager.getOrCreate(downloadTask).stop();
			}
		}
		redirectToLogin(toast);
	}
}
