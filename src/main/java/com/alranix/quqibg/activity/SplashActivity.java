/*
 * Runs the launch screen, which waits for both a two-second countdown and a server version check
 * before routing to the guide, main or login screen. timerFinished and checkFinished form a shared
 * gate: each path that ends the timer or the check sets its flag and calls jumpToNext, which moves
 * on only once both are set. The countdown and the check start only after storage permission is
 * granted. A newer server build opens an update dialog that can download and install the package,
 * and a process-wide splashShown flag makes later launches skip straight to routing.
 */
package com.alranix.quqibg.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.prirevio.ctdialog.callback.DialogListener;
import com.prirevio.ctdialog.common.CommonDialog;
import com.prirevio.ctdialog.progress.ProgressDialog;
import com.rx.permissions.PermissionRequest;
import com.igexin.sdk.PushManager;
import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.VoidCallback;
import com.alranix.quqibg.util.ActionRunner;
import com.alranix.quqibg.util.AppUtils;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;
import com.alranix.quqibg.common.CallbackState;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.iterface.UploadCallback;
import com.alranix.quqibg.http.res.CheckVersionRes;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.service.MyGTIntentService;
import com.alranix.quqibg.service.MyGTPushService;

import io.reactivex.functions.Consumer;

import java.io.File;

public class SplashActivity extends AppCompatActivity {
	private Context context;
	private CountDownTimer countDownTimer;
	private ImageView adImage;
	private boolean timerFinished;
	private boolean checkFinished;
	private String remotePath;
	private String versionName;
	/**
	 * This field is never reassigned in this class, so cancelling the update dialog and starting
	 * an install both end in exitApp.
	 */
	private boolean exitOnCancel = true;
	/**
	 * Set once the update dialog has been shown; onResume uses it to show the dialog again.
	 */
	private boolean updateShown = false;
	private String changeLog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.enableCutoutMode(this);
		if(MyApplication.getInstance().getLaunchType() == 1){
			PreferenceHelper.getInstance().setGuideShown();
		}
		CookieSyncManager.createInstance(this);
		context = this;
		// A later launch in the same process skips the splash. Both flags are forced so jumpToNext
		// routes at once, and no timer is created.
		if(CallbackState.getInstance().splashShown){
			timerFinished = true;
			checkFinished = true;
			jumpToNext();
			return;
		}
		CallbackState.getInstance().splashShown = true;
		setContentView(R.layout.splash_layout);
		adImage = findViewById(R.id.iv_ad);
		// Runs 2000 ms with 1000 ms ticks. Only onFinish matters, because it sets the timer half
		// of the gate.
		countDownTimer = new CountDownTimer(2000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				timerFinished = true;
				jumpToNext();
			}
		};

		PushManager.getInstance().initialize(this, MyGTPushService.class);
		PushManager.getInstance().registerPushIntentService(this, MyGTIntentService.class);
		requestStoragePermission();
	}

	private void installApk(String path){
		// Installing ends the launch flow: the timer stops and both flags are set, so onResume
		// treats the flow as finished.
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
		timerFinished = true;
		checkFinished = true;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
		// FileUtil.toUri builds the uri, and the grant flags added above let the installer read
		// it.
		intent.setDataAndType(FileUtil.toUri(context, new File(path)), "application/vnd.android.package-archive");
		startActivity(intent);
		if(exitOnCancel){
			exitApp();
		}
	}

	@SuppressLint("CheckResult")
	private void requestStoragePermission(){
		new PermissionRequest(this)
				.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.subscribe(new Consumer() {
					public void onPermissionResult(Boolean granted) {
						if(granted){
							// countDownTimer is null on the skipped-splash path, so a permission
							// result there starts no countdown.
							if(countDownTimer != null){
								startCountdown();
							}
						}else{
							// Denial does not end the flow. The settings dialog leads back,
							// through onActivityResult code 1, to a fresh request.
							showPermissionDenied();
						}
					}

					@Override
					public void accept(Object o) {
						// The raw Consumer receives the grant result as an Object, which is cast
						// to Boolean here.
						onPermissionResult((Boolean) o);
					}
				});
	}

	public void showUpdateDialog(){
		updateShown = true;
		CommonDialog dialog = new CommonDialog(context,
				"新版本: " + versionName ,
				changeLog,
				exitOnCancel, exitOnCancel, new DialogListener() {
			@Override
			public void onCancel() {
				if(exitOnCancel){
					exitApp();
				}else{
					checkFinished = true;
					jumpToNext();
				}
			}

			@Override
			public void onConfirm() {
				downloadApk(remotePath, versionName);
			}
		});
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void downloadApk(String remotePath, final String version){
		final String apkPath = FileUtil.getApkPath(version);
		// A package already saved for this version is installed without downloading it again.
		if(new File(apkPath).exists()){
			installApk(apkPath);
			return;
		}
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		RequestController.INSTANCE.downloadFile(remotePath, version, new UploadCallback() {
			@Override
			public void onException(Throwable e) {
				// A failed download does not block launch: the check half is marked done and
				// routing continues.
				progressDialog.cancel();
				checkFinished = true;
				jumpToNext();
				LogUtil.logDebug("quqi", "onException: downloadFailed!");
			}

			@Override
			public void onSuccess(ESResponse response) {
				progressDialog.cancel();
				String path = (String) response.data;
				LogUtil.logDebug("quqi", "onSuccess: path = " + path);
				if(path != null){
					File file = new File(path);
					if(file.exists()){
						String toPath = FileUtil.getApkPath(version);
						// The download is moved to the per-version path so the cached-file check
						// above finds it next time. If the move fails, the file is installed from
						// where it was downloaded.
						if(file.renameTo(new File(toPath))){
							file.delete();
							installApk(toPath);
						}else{
							installApk(path);
						}
						return;
					}
				}
				// A null or nonexistent path counts as a failed download.
				Toast.makeText(context, "下载错误!", Toast.LENGTH_SHORT).show();
				checkFinished = true;
				jumpToNext();
			}

			@Override
			public void progress(long current, long total, boolean done) {
				LogUtil.logDebug("quqi", "progress: current: " + current + " -- totao: " +total);
				// The percentage comes from float division and is then truncated. For example, 512
				// of 2048 bytes gives 0.25 * 100 = 25.
				int progress = (int) ((float)current/total *100);
				progressDialog.setProgress(progress);
			}
		});
	}

	public void checkVersion(){
		RequestController.INSTANCE.checkVersion(context.getPackageName(), new HttpCallback() {
			@Override
			public void onException(Throwable e) {
				checkFinished = true;
				jumpToNext();
			}

			@Override
			public void onSuccess(ESResponse response) {
				CheckVersionRes res = (CheckVersionRes) response.data;
				if(response.err == RequestController.RESPONSE_SUCCESS && res != null){
					int build = res.build;
					remotePath = res.filePath;
					versionName = res.appVer;
					changeLog = res.changeLog;
					AppUtils.deleteOldApks(versionName);
					// The update is offered only when the server build is greater than the
					// installed version code. A server build of 42 against 41 opens the dialog,
					// while 41 against 41 continues the launch.
					if(build > AppUtils.getVersionCode(context)){
						showUpdateDialog();
						return;
					}
				}
				// An error response, missing data or no newer build all count as a finished check.
				checkFinished = true;
				jumpToNext();
			}
		});
	}

	/**
	 * This runs only after permission is granted, so the two-second wait and the version check run
	 * side by side.
	 */
	public void startCountdown(){
		countDownTimer.start();
		checkVersion();
	}

	public void jumpToNext(){
		// Whichever of the timer and the check finishes second triggers the move to the next
		// screen.
		if(timerFinished && checkFinished){
			ActionRunner.create().run(this, false, new VoidCallback() {
				@Override
				public void execute() {
					// The launch intent is reused with a new target class, so its extras and data
					// pass on to the next screen.
					Intent intent = getIntent();
					// The guide comes first. After that, a stored non-empty cookie opens the main
					// screen, and otherwise login opens.
					if(PreferenceHelper.getInstance().isShowGuide()){
						intent.setClass(context, GuidePageActivity.class);
					}else if(!"".equals(PreferenceHelper.getInstance().getUserCookie())){
						intent.setClass(context, MainActivity.class);
					}else{
						intent.setClass(context, LoginActivity.class);
					}
					startActivity(intent);
					finish();
				}
			});

		}
	}


	public void showPermissionDenied(){
		new CommonDialog(context, "提示", "需要读写SD卡权限才可以正常使用", null, "去设置", false, false, new DialogListener() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onConfirm() {
				Uri packageUri = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
				// Request code 1 makes onActivityResult ask for the permission again on return
				// from settings.
				startActivityForResult(intent, 1);
			}
		}).show();
	}

	public void exitApp(){
		// Clearing the flag lets the next launch show the full splash again.
		CallbackState.getInstance().splashShown = false;
		finish();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1){
			requestStoragePermission();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left before the countdown ended: the next screen is not opened after the user.
		if(countDownTimer != null){
			countDownTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On returning to a finished flow, a pending forced update reopens its dialog; otherwise
		// routing is tried again.
		if(timerFinished && checkFinished){
			if(exitOnCancel && updateShown){
				showUpdateDialog();
			}else{
				jumpToNext();
			}

		}
	}
}
