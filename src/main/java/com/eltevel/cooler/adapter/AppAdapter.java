/*
 * RecyclerView adapter that turns a list of AppHolder objects into "running app" cards, each
 * showing an icon and a title. The row count is the outer list's size, and each row reads its
 * values from the holder at the same position.
 */
package com.eltevel.cooler.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltevel.cooler.R;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter<AppAdapter.RowViewHolder> {

    private static LayoutInflater inflater = null;

    private ArrayList<AppHolder> item;

    private Context context;

    public AppAdapter(Context context, ArrayList<AppHolder> item) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.item = item;
    }


    @Override
    public AppAdapter.RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.running_app_card_view, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RowViewHolder row, int i) {

        int position = row.getAdapterPosition();
        // The same position indexes both the outer list and the holder's inner lists, so the
        // holder at index i must carry at least i+1 titles and icons. Row 2, for example, shows
        // title and icon number 2 of holder 2.
        row.mAppTitle.setText(item.get(position).getAppTitle().get(position));
        row.mAppIcon.setImageDrawable(item.get(position).getAppIcon().get(position));
    }

    @Override
    public int getItemCount() {
        // Only the outer list's size counts; the lengths of the inner lists do not affect the row
        // count.
        return item.size();
    }

    class RowViewHolder extends RecyclerView.ViewHolder {
        ImageView mAppIcon;
        TextView mAppTitle;

        RowViewHolder(View itemView) {
            super(itemView);

            mAppIcon = itemView.findViewById(R.id.app_icon);
            mAppTitle = itemView.findViewById(R.id.app_title);
        }
    }
}
