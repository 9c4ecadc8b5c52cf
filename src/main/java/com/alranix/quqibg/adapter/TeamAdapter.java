/*
 * RecyclerView adapter that shows team names from InitDataRes.Team items in
 * item_select_team_layout rows. The team list is copied once in the constructor and never
 * replaced. A tapped row's position goes to the ItemClickListener given to setOnItemClickListener.
 */
package com.alranix.quqibg.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alranix.quqibg.R;
import com.alranix.quqibg.callback.ItemClickListener;
import com.alranix.quqibg.http.res.InitDataRes;

import java.util.ArrayList;
import java.util.List;

public class TeamAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<InitDataRes.Team> teams;

    private ItemClickListener itemClickListener;

    public TeamAdapter(Context context, List<InitDataRes.Team> teams) {
        this.inflater = LayoutInflater.from(context);

        // Because of the copy, later changes to the caller's list are not shown, and this adapter
        // has no method to refresh it.
        this.teams = new ArrayList<>();
        this.teams.addAll(teams);
    }

    @Override
    public int getItemCount() {
        return teams.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns only TeamViewHolder.
        bindHolder((TeamViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    class TeamViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public View lineView;

        public TeamViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            lineView = itemView.findViewById(R.id.line);
        }
    }

    public TeamViewHolder inflateHolder(ViewGroup parent, int viewType) {
        return new TeamViewHolder(inflater.inflate(R.layout.item_select_team_layout, parent, false));
    }

    public void bindHolder(TeamViewHolder h, final int pos) {
        InitDataRes.Team team = teams.get(pos);
        h.nameView.setText(team.name);
        // The listener gets the position captured when the row was bound. It is null-checked on
        // each click, so taps made before setOnItemClickListener is called are ignored.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onClick(pos);
                }
            }
        });
    }

    public void setOnItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }
}
