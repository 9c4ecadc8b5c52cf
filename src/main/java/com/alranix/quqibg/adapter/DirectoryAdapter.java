/*
 * RecyclerView adapter that lists directory names from DirectoryRes.Dir items in
 * item_select_dir_layout rows. It keeps its own copy of the list, which replaceDirs swaps out and
 * redraws. A tapped row's position is passed to the ItemClickListener set through
 * setOnItemClickListener.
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
import com.alranix.quqibg.http.res.DirectoryRes;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<DirectoryRes.Dir> dirs;

    private ItemClickListener itemClickListener;

    public DirectoryAdapter(Context context, List<DirectoryRes.Dir> dirs) {
        this.inflater = LayoutInflater.from(context);

        // Copied into a new list, so later changes to the caller's list have no effect until
        // replaceDirs is called.
        this.dirs = new ArrayList<>();
        this.dirs.addAll(dirs);
    }

    @Override
    public int getItemCount() {
        return dirs.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only DirectoryViewHolder, whatever the
        // view type.
        bindHolder((DirectoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    class DirectoryViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public DirectoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

    public DirectoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row its layout params and leaves
        // attaching it to RecyclerView.
        return new DirectoryViewHolder(inflater.inflate(R.layout.item_select_dir_layout, parent, false));
    }

    public void bindHolder(DirectoryViewHolder h, final int pos) {
        DirectoryRes.Dir dir = dirs.get(pos);
        h.nameView.setText(dir.name);
        // The position is captured at bind time. replaceDirs calls notifyDataSetChanged, which
        // rebinds the rows, so the captured positions stay in step with the list.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on each click, so a listener set after binding still gets clicks, and
                // with none set a tap does nothing.
                if (itemClickListener != null) {
                    itemClickListener.onClick(pos);
                }
            }
        });
    }

    public void setOnItemClickListener(ItemClickListener l) {
        itemClickListener = l;
    }

    public void replaceDirs(List<DirectoryRes.Dir> dirs) {
        this.dirs.clear();
        this.dirs.addAll(dirs);
        notifyDataSetChanged();
    }
}
