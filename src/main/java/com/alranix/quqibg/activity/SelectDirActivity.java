/*
 * Lets the user browse one team's folder tree and pick a destination folder, then hands that
 * folder to the save screen. Each instance lists one folder, identified by the teamId, nodeId and
 * treeId in its launch intent. Tapping a subfolder opens another instance of this screen for that
 * folder, so navigating builds a stack of screens. loadData reads the ids and calls loadDirList,
 * which fills the adapter and records the folder's name, while createDir adds a folder under the
 * current one and reloads. The toolbar Save passes the current nodeId, treeId and folder name
 * onward.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.prirevio.ctdialog.callback.InputCallback;
import com.prirevio.ctdialog.common.InputDialog;
import com.alranix.quqibg.R;
import com.alranix.quqibg.adapter.DirectoryAdapter;
import com.alranix.quqibg.callback.ItemClickListener;
import com.alranix.quqibg.util.LogUtil;
import com.alranix.quqibg.util.PreferenceHelper;
import com.alranix.quqibg.http.RequestController;
import com.alranix.quqibg.http.iterface.HttpCallback;
import com.alranix.quqibg.http.res.DirectoryRes;
import com.alranix.quqibg.http.res.ESResponse;

import java.util.ArrayList;
import java.util.List;

public class SelectDirActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<DirectoryRes.Dir> dirs;
    private DirectoryAdapter adapter;
    /**
     * teamId stays fixed for the screen. nodeId and treeId start as this screen's folder, are
     * overwritten when a child is tapped, and are restored or replaced in onActivityResult.
     */
    private int teamId;
    private int nodeId;
    private int treeId;
    /**
     * Name of the listed folder, taken from the last successful listing. It is null until a
     * listing arrives and is sent by Save as it stands.
     */
    private String dirName;



    @Override
    protected void initViews() {
        setTitleText("选择文件夹");
        // Tapping this right-hand title runs onRightTitleClick.
        toolbar.setRightTitle("保存");
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
        findViewById(R.id.tv_create_dir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog inputDialog = new InputDialog(context, "新建文件夹","请输入名字", new InputCallback() {
                    @Override
                    public void onCancel() {

                    }
                    @Override
                    public void onConfirm(String content) {
                        // TextUtils.isEmpty only rejects null or zero-length input, so a name made
                        // only of spaces still reaches createDir.
                        if(TextUtils.isEmpty(content)){
                            Toast.makeText(context, "文件夹名不能为空!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        createDir(content);
                    }
                });
                inputDialog.show();
            }
        });
    }

    @Override
    protected void initListeners() {
        // only tell whether a cookie is stored, never its value
        LogUtil.logDebug("quqi", "initEvent: cookie:"
                + (TextUtils.isEmpty(PreferenceHelper.getInstance().getUserCookie()) ? "none" : "present"));
    }



    /**
     * Creates the folder inside the one given by the current ids. On success the whole list is
     * fetched again instead of inserting locally, so the new folder shows up in the server's
     * order.
     */
    public void createDir(String dirName){
        showLoading("创建中...");
        RequestController.INSTANCE.makeDir(teamId, nodeId, treeId, dirName, new HttpCallback() {
            @Override
            public void onException(Throwable e) {
                hideLoading();
                Toast.makeText(context, "网络异常!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ESResponse response) {
                hideLoading();
                // Any err other than RESPONSE_SUCCESS shows the server's msg and leaves the list
                // as it was.
                if(response.err == RequestController.RESPONSE_SUCCESS){
                    loadDirList();
                }else{
                    Toast.makeText(context, response.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void loadData() {
        // Missing extras fall back to teamId -1, nodeId 0 and treeId 1, and these defaults are
        // what the list and create requests then send.
        teamId = getIntent().getIntExtra("SELECT_TEAM_ID", -1);
        nodeId = getIntent().getIntExtra("NODE_ID", 0);
        treeId = getIntent().getIntExtra("TREE_ID", 1);
        final String teamName = getIntent().getStringExtra("SELECT_TEAM_NAME");
        setTitleText(TextUtils.isEmpty(teamName) ? "quqi_app_v_" : teamName);
        // The adapter starts with an empty list, so the screen can render before the first
        // response.
        dirs = new ArrayList<>();

        adapter = new DirectoryAdapter(context, dirs);
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                // The ids move to the tapped folder before the child screen opens.
                // onActivityResult puts them back when that screen returns without RESULT_OK.
                nodeId = dirs.get(position).nid;
                treeId = dirs.get(position).tid;
                Intent intent = new Intent(context, SelectDirActivity.class);
                intent.putExtra("SELECT_TEAM_ID", teamId);
                intent.putExtra("NODE_ID", dirs.get(position).nid);
                intent.putExtra("TREE_ID", dirs.get(position).tid);
                intent.putExtra("SELECT_TEAM_NAME", teamName);
                // Request code 2 is the one onActivityResult checks for a returned selection.
                // teamName is forwarded so the child keeps the same title.
                startActivityForResult(intent, 2);
            }
        });

        loadDirList();
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.activity_select_dir_layout;
    }

    @Override
    protected void onRightTitleClick() {
        // Save sends the ids as they are now, so it targets this screen's folder unless a returned
        // child result has replaced them.
        Intent intent = new Intent(context, SaveFileActivity.class);
        intent.putExtra("TREE_ID", treeId);
        intent.putExtra("NODE_ID", nodeId);
        intent.putExtra("SELECT_DIR_NAME", dirName);
        startActivity(intent);
    }

    public void loadDirList() {

        showLoading("加载中...");
        RequestController.INSTANCE.getDirList(teamId, nodeId, treeId, new HttpCallback() {
            @Override
            public void onException(Throwable e) {
                hideLoading();
                Toast.makeText(context, "网络异常!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ESResponse response) {
                hideLoading();
                if(response.err == RequestController.RESPONSE_SUCCESS){
                    DirectoryRes res = (DirectoryRes) response.data;
                    if(res != null){
                        // The folder name is kept even when the response carries no child list.
                        dirName = res.node_name;
                    }
                    if(res != null && res.dir != null){
                        // Both the field and the adapter get the new list, because the item click
                        // looks up dirs by position and must see the same items the adapter shows.
                        // When dir is null, the previous list stays on screen.
                        dirs = res.dir;

                        LogUtil.logDebug("quqi", "onSuccess: " + dirs.size());
                        adapter.replaceDirs(dirs);
                    }else{
                        LogUtil.logDebug("quqi", "onSuccess: 空文件夹!");
                    }
                }else{
                    Toast.makeText(context, response.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including backing out of the child screen, undoes the
        // ids set by the item click.
        if(resultCode != RESULT_OK){
            // back from a subfolder: this screen's own folder again
            nodeId = getIntent().getIntExtra("NODE_ID", 0);
            treeId = getIntent().getIntExtra("TREE_ID", 1);
            return;
        }
        if(requestCode == 2){
            // With RESULT_OK and request code 2, the ids the child returned become this screen's
            // selection. A missing extra gives -1.
            nodeId = data.getIntExtra("NODE_ID", -1);
            treeId = data.getIntExtra("TREE_ID", -1);
        }
    }
}
