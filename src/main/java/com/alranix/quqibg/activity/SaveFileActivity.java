/*
 * Saves a file handed to the app into a chosen team and directory by uploading it. loadData starts
 * two independent jobs: handleIncomingFile turns the intent's data URI into a local file path, and
 * loadInitData fetches account data and then last-visit data, after which the teams are filtered
 * and a default location is preselected. The loading dialog closes only once both fileProcessed
 * and networkLoaded are true. The selected location lives in teamId, nodeId and treeId;
 * highlightSource switches the team and resets both directory ids, so a directory must be picked
 * again after a team change. The toolbar save needs storage permission, an existing file and both
 * ids, then hands off to FileUploader.
 */
package com.alranix.quqibg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirevio.ctdialog.callback.DialogListener;
import com.prirevio.ctdialog.common.CommonDialog;
import com.rx.permissions.PermissionRequest;
import com.alranix.quqibg.MyApplication;
import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.FinishListener;
import com.alranix.quqibg.callback.ResultCallback;
import com.alranix.quqibg.util.FileUtil;
import com.alranix.quqibg.util.FileUploader;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.ESResponse;
import com.alranix.quqibg.http.res.InitDataRes;
import com.alranix.quqibg.http.res.LastVisitRes;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;

public class SaveFileActivity extends BaseActivity implements View.OnClickListener {
    private ImageView fileIconView;
    private TextView fileNameView;
    private RelativeLayout noteLayout;
    private RelativeLayout currentTeamLayout;
    private RelativeLayout otherTeamLayout;
    private TextView currentTeamNameView;
    private TextView otherTeamNameView;
    private ImageView noteCheckIcon;
    private ImageView currentTeamCheckIcon;
    private ImageView otherTeamCheckIcon;
    private TextView saveDirectoryView;
    /**
     * Set only by the FileUtil.getPathFromUri callback; onRightTitleClick refuses to save while it
     * is empty or the file is missing.
     */
    private String filePath;//处理后的文件路径
    /**
     * Team id returned by SelectTeamActivity; -1 when no id came back.
     */
    private int selectedTeamId;
    private int teamId = -1;//当前选中的团队id
    private int nodeId = -1;//当前选中的目录id
    private int treeId = -1;//当前选中目录所在的树id
    /**
     * Set when initData succeeds and then modified in place by loadLastVisit, filterTeams and
     * updateTeamViews; the click handlers and name lookups all read it.
     */
    private InitDataRes initData;
    private String selectedDirName;//当前选中的目录名称
    /**
     * Together with fileProcessed, this gates hideLoading so the dialog stays up until both the
     * file and the network data are ready.
     */
    private Boolean networkLoaded = false;
    private Boolean fileProcessed = false;

    // 高亮提示
    public void highlightSource(int teamId, int sourceId) {
        if (this.teamId == teamId) {
            return;
        }
        this.teamId = teamId;
        saveDirectoryView.setText(R.string.select_dir);
        //保存位置
        nodeId = -1;
        treeId = -1;
        noteCheckIcon.setVisibility(View.INVISIBLE);
        currentTeamCheckIcon.setVisibility(View.INVISIBLE);
        otherTeamCheckIcon.setVisibility(View.INVISIBLE);
        if (sourceId == 1) {
            noteCheckIcon.setVisibility(View.VISIBLE);
        } else if (sourceId == 2) {
            currentTeamCheckIcon.setVisibility(View.VISIBLE);
        } else {
            otherTeamCheckIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear scan using equals; for example, {"12","7"} with "7" returns true. A null str never
     * matches.
     */
    public boolean containsString(String[] strs, String str) {
        for (String s : strs) {
            if (s.equals(str)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void initViews() {
        setTitleText("保存至云朵");
        // The right title acts as the save button; tapping it calls onRightTitleClick.
        toolbar.setRightTitle("保存");

        fileIconView = findViewById(R.id.iv_file_icon);
        fileNameView = findViewById(R.id.tv_file_name);
        noteLayout = findViewById(R.id.relative_note);
        currentTeamLayout = findViewById(R.id.relative_current_team);
        otherTeamLayout = findViewById(R.id.relative_other_team);
        currentTeamNameView = findViewById(R.id.tv_current_team_name);
        otherTeamNameView = findViewById(R.id.tv_other_team_name);
        noteCheckIcon = findViewById(R.id.iv_right1);
        currentTeamCheckIcon = findViewById(R.id.iv_right2);
        otherTeamCheckIcon = findViewById(R.id.iv_right3);
        saveDirectoryView = findViewById(R.id.tv_sava_directory);

    }

    @Override
    protected void initListeners() {
        noteLayout.setOnClickListener(this);
        currentTeamLayout.setOnClickListener(this);
        otherTeamLayout.setOnClickListener(this);
        saveDirectoryView.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // The file job and the network job run side by side; whichever finishes last dismisses the
        // loader through the gated hideLoading.
        handleIncomingFile();
        loadInitData();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_save_file_layout;
    }


    @Override
    public void finish() {
        // Clears FileUtil's temporary directory before finishing, so this runs whenever finish is
        // called, including after a successful upload.
        FileUtil.clearTempDir();
        super.finish();
    }

    @Override
    protected void onRightTitleClick() {
        // 保存文件
        new PermissionRequest(this).request(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) {
                        // The permission result comes back asynchronously; both checks and the
                        // upload run only after it is granted.
                        if (granted) {
                            // 保存
                            if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
                                Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // 保存位置
                            if (nodeId == -1 || treeId == -1) {
                                Toast.makeText(context, "请选择保存位置", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            //保存
                            FileUploader uploader = new FileUploader(context, filePath, teamId + "", treeId + "", nodeId + "", new ResultCallback() {
                                @Override
                                public void onSuccess(String data) {
                                    // A successful upload opens MainActivity and closes this
                                    // screen, which also clears the temporary directory.
                                    Intent intent = new Intent(context, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onFailure(String errStr) {

                                }
                            });
                            uploader.startUpload();
                        } else {
                            // 权限
                            showStoragePermissionDialog();
                        }
                    }
                });

    }

    @Override
    public void hideLoading() {
        // Ignores calls until both jobs are done. For example, if the network finishes first,
        // nothing happens; the file callback's later call then closes the dialog.
        if (fileProcessed && networkLoaded) {
            super.hideLoading();
        }
    }

    public void loadLastVisit() {
        // 获取当前用户的选中的团队
        RequestController.INSTANCE.getLastVisit(new HttpCallback() {
            @Override
            public void onSuccess(ESResponse esResponse) {
                // Set before any check on the response, so even the early-finish paths below leave
                // the loading gate able to open.
                networkLoaded = true;
                hideLoading();
                if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                    LastVisitRes item = (LastVisitRes) esResponse.data;
                    if (item != null) {
                        // The last visited id is recorded before filterTeams runs, so it may name
                        // a team that filtering later removes; updateTeamViews then replaces it.
                        initData.last_visit_quqi_id = item.quqi_id;
                        // An account of type 2 whose last visit id is 0 cannot use this screen, so
                        // it closes.
                        if (MyApplication.getInstance().getAccountType() == 2 && item.quqi_id == 0) {
                            finish();
                            return;
                        }
                    }
                }

                // With no team list at all there is nothing to choose from, so the screen closes.
                if (initData.teams == null) {
                    finish();
                    return;
                }

                // Filtering must come before updateTeamViews, which preselects from the filtered
                // list and falls back to its first entry.
                filterTeams();
                updateTeamViews();
            }

            @Override
            public void onException(Throwable throwable) {
                networkLoaded = true;
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                LogUtil.logDebug("yunduo", "error : " + throwable.getMessage());
                hideLoading();
                finish();
            }
        });
    }

    /**
     * First step of the network chain; on success it hands off to loadLastVisit, which sets
     * networkLoaded.
     */
    public void loadInitData() {
        showLoading("加载中...");
        // 获取当前用用户数据
        RequestController.INSTANCE.initData(new HttpCallback() {
            @Override
            public void onSuccess(ESResponse esResponse) {

                // A null payload on a success code is treated as a failure and closes the screen.
                if (esResponse.err == RequestController.RESPONSE_SUCCESS) {
                    initData = (InitDataRes) esResponse.data;
                    if (initData == null) {
                        finish();
                        Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    loadLastVisit();
                } else {
                    finish();
                    LogUtil.logDebug("yunduo", "caode : " + esResponse.err);
                    Toast.makeText(context, esResponse.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(Throwable throwable) {
                networkLoaded = true;
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
                LogUtil.logDebug("yunduo", "error : " + throwable.getMessage());
                hideLoading();
                finish();
            }
        });
    }


    /**
     * Removes teams from initData.teams in place through the iterator. Account type 1 keeps only
     * teams whose quqi_type is 1. Type 2 keeps teams whose id, as a decimal string, appears in the
     * comma-separated quqi_office_sort; for example, "3,8" keeps ids 3 and 8. Entries must match
     * exactly, so " 8" would not match 8. Any other account type, an empty sort string or an empty
     * list leaves the list unchanged.
     */
    public void filterTeams() {

        if (initData.teams == null || initData.teams.size() < 1) {
            return;
        }

        if (MyApplication.getInstance().getAccountType() == 1) {
            Iterator<InitDataRes.Team> its = initData.teams.iterator();
            while (its.hasNext()) {
                InitDataRes.Team team = its.next();
                if (team.quqi_type != 1) {
                    its.remove();
                }
            }
            return;
        }

        if (MyApplication.getInstance().getAccountType() == 2) {
            // 筛选
            if (TextUtils.isEmpty(initData.quqi_office_sort)) {
                return;
            }

            String[] allItem = initData.quqi_office_sort.split(",");
            if (allItem.length < 1) {
                return;
            }

            Iterator<InitDataRes.Team> its = initData.teams.iterator();
            while (its.hasNext()) {
                InitDataRes.Team team = its.next();
                if (!containsString(allItem, team.quqi_id + "")) {
                    its.remove();
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Canceled pickers leave the current selection untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only request code 1 is handled here; the directory picker started with code 2 is not
        // read in this method.
        switch (requestCode) {
            case 1:
                //选择团队页面
                selectedTeamId = data.getIntExtra("SELECT_TEAM_ID", -1);
                updateOtherTeamLabel();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_note:
                // 笔记
                highlightSource(initData.personal.quqi_id, 1);
                break;
            case R.id.relative_current_team:
                // 当前团队
                highlightSource(initData.last_visit_quqi_id, 2);
                break;
            case R.id.relative_other_team:
                // 其他团队
                Intent teamIntent = new Intent(context, SelectTeamActivity.class);
                // The filtered list is sent to the picker; the cast requires the runtime list to
                // be Serializable, or a ClassCastException is thrown.
                teamIntent.putExtra("TEAM_LIST", (Serializable) initData.teams);
                teamIntent.putExtra("CURRENT_TEAM_ID", initData.last_visit_quqi_id);
                startActivityForResult(teamIntent, 1);
                break;
            case R.id.tv_sava_directory:
                // 保存位置
                Intent intent = new Intent(context, SelectDirActivity.class);
                intent.putExtra("SELECT_TEAM_ID", teamId);
                // The directory picker always starts at NODE_ID 0 in TREE_ID 1 of the selected
                // team.
                intent.putExtra("NODE_ID", 0);
                intent.putExtra("TREE_ID", 1);
                intent.putExtra("SELECT_TEAM_NAME", getSelectedTeamName());
                startActivityForResult(intent, 2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIncomingFile reads getIntent(); without it, the old
        // intent would be processed again.
        setIntent(intent);
        handleIncomingFile();
    }

    /**
     * Returns the name of the team matching teamId, or the fixed default label when no team
     * matches, as when personal notes are selected and their id is not in the list.
     */
    public String getSelectedTeamName() {
        String name = "云朵笔记";
        for (InitDataRes.Team team : initData.teams) {
            if (team.quqi_id == teamId) {
                name = team.name;
                break;
            }
        }
        return name;
    }

    /**
     * Preselects personal notes if they were visited last. Otherwise it picks the last visited
     * team if it survived filterTeams, else the first remaining team, which then stands as the
     * last visited one.
     */
    public void updateTeamViews() {
        // Set only when personal notes were the last visit; in that case the team loop below is
        // skipped.
        boolean selected = false;
        if (initData.personal != null) {
            // 个人笔记
            noteLayout.setVisibility(View.VISIBLE);
            if (initData.last_visit_quqi_id == initData.personal.quqi_id) {
                selected = true;
                highlightSource(initData.personal.quqi_id, 1);
            }
        }

        boolean found = false;
        if (!selected && initData.teams != null && initData.teams.size() > 0) {

            for (InitDataRes.Team team : initData.teams) {
                if (team.quqi_id == initData.last_visit_quqi_id) {
                    found = true;
                    currentTeamLayout.setVisibility(View.VISIBLE);
                    highlightSource(initData.last_visit_quqi_id, 2);
                    currentTeamNameView.setText(team.name);
                    break;
                }
            }

            if (!found) {
                // 给一个
                initData.last_visit_quqi_id = initData.teams.get(0).quqi_id;
                currentTeamLayout.setVisibility(View.VISIBLE);
                highlightSource(initData.teams.get(0).quqi_id, 2);
                currentTeamNameView.setText(initData.teams.get(0).name);
            }
        }


        // 没有其他可选团队时隐藏
        if ((selected && initData.teams.size() < 1) || (!selected && initData.teams.size() < 2)) {
            otherTeamLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the picked team, which resets the directory, then looks up the name by teamId.
     * If the pick was -1, teamId keeps the previous team and its name is shown instead.
     */
    public void updateOtherTeamLabel() {
        // 切换其他团队时设置选中状态
        if (selectedTeamId != -1) {
            highlightSource(selectedTeamId, 3);
        }

        for (InitDataRes.Team team : initData.teams) {
            if (team.quqi_id == teamId) {

                otherTeamNameView.setText(team.name);
                break;
            }
        }
    }

    // 处理传入的文件
    public void handleIncomingFile() {

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // 选中的目录
        selectedDirName = intent.getStringExtra("SELECT_DIR_NAME");
        // When these extras are absent, both ids become -1 and any earlier directory choice is
        // dropped.
        nodeId = intent.getIntExtra("NODE_ID", -1);
        treeId = intent.getIntExtra("TREE_ID", -1);
        if (!TextUtils.isEmpty(selectedDirName)) {
            saveDirectoryView.setText(selectedDirName);
        }

        // 文件
        cameraImageUri = intent.getData();
        // Without a data URI, only the directory extras are applied and the previously processed
        // filePath is kept; there is no file to wait for.
        if (cameraImageUri == null) {
            fileProcessed = true;
            return;
        }

        // 处理文件
        showLoading("处理中...");
        // The conversion reports back through the FinishListener; filePath stays unchanged until
        // onFinish runs.
        FileUtil.getPathFromUri(context, cameraImageUri, 3, new FinishListener() {
            @Override
            public void onFinish(String filePath) {
                //处理后的文件路径
                LogUtil.logDebug("yunduo", "onFinish: filePaht: " + filePath);
                // Set before calling hideLoading so the gate can pass if the network job has
                // already finished.
                fileProcessed = true;
                hideLoading();
                SaveFileActivity.this.filePath = filePath;
                String fileName = FileUtil.getFileNameFromUrl(SaveFileActivity.this.filePath);
                fileIconView.setImageResource(FileUtil.getFileTypeIcon(fileName));
                fileNameView.setText(fileName);
            }
        });
    }


    /**
     * Confirming opens this app's system settings page so the user can grant storage access;
     * canceling only shows a toast.
     */
    public void showStoragePermissionDialog() {
        new CommonDialog(context,
                "提示",
                "需要读写SD卡权限才可以正常使用",
                "取消",
                "去设置",
                false, false, new DialogListener() {
            @Override
            public void onCancel() {
                Toast.makeText(context, "需要读写SD卡权限才可以正常使用", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConfirm() {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                startActivityForResult(intent, 1);
            }
        }).show();
    }
}
