/*
 * Shows the team list passed in by the caller, minus the current team, and returns the tapped
 * team's id as the result. loadData reads both values from the intent and prunes the list in
 * place. Only after that does it build the adapter, so adapter positions index the pruned list.
 */
package com.alranix.quqibg.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.alranix.quqibg.R;
import com.alranix.quqibg.adapter.TeamAdapter;
import com.alranix.quqibg.callback.ItemClickListener;
import com.alranix.quqibg.http.res.InitDataRes;

import java.util.Iterator;
import java.util.List;

public class SelectTeamActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private List<InitDataRes.Team> teamList;
    private TeamAdapter adapter;
    private int currentTeamId;

    @Override
    protected void initViews() {
        setTitleText("选择文件夹");
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));
    }

    @Override
    protected void initListeners() {

    }


    @Override
    protected void loadData() {
        // Without this extra the id is -1, so nothing is pruned unless some team carries that id.
        currentTeamId = getIntent().getIntExtra("CURRENT_TEAM_ID", -1);
        teamList = (List<InitDataRes.Team>) getIntent().getSerializableExtra("TEAM_LIST");
        removeCurrentTeam();

        adapter = new TeamAdapter(context, teamList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent();
                // Only the team id goes back; the caller receives it with RESULT_OK in its own
                // onActivityResult.
                intent.putExtra("SELECT_TEAM_ID", teamList.get(position).quqi_id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }


    @Override
    protected int getLayoutRes() {
        return R.layout.activity_select_team_layout;
    }

    public void removeCurrentTeam(){
        // Removing through the iterator avoids a ConcurrentModificationException while looping.
        // Every entry with a matching id is removed, not only the first.
        Iterator<InitDataRes.Team> it = teamList.iterator();
        while (it.hasNext()){
            InitDataRes.Team team = it.next();
            if(team.quqi_id == currentTeamId){
                it.remove();
            }
        }
    }


}
