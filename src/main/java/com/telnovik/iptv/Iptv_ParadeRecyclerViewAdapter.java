/*
 * Binds a program schedule to a RecyclerView, one row per index, with the time from parade_time
 * and the text from parade_content. The two lists are parallel and the row count follows
 * parade_time, so parade_content needs at least as many entries.
 */
package com.telnovik.iptv;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnovik.main.R;

import java.util.List;

public class Iptv_ParadeRecyclerViewAdapter extends RecyclerView.Adapter<Iptv_ParadeRecyclerViewAdapter.ParadeViewHolder>{

    private Context mContext;
    private List<String> parade_time;
    private List<String> parade_content;
    private LayoutInflater inflater;

    public  Iptv_ParadeRecyclerViewAdapter(Context context, List<String> ptime, List<String> pcontent){
        mContext = context;
        parade_content = pcontent;
        parade_time = ptime;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ParadeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout parameters but without attaching, since RecyclerView
        // adds the row itself.
        View view = inflater.inflate(R.layout.iptv_parade_item,parent,false);
        ParadeViewHolder viewHolder = new ParadeViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ParadeViewHolder holder, int position) {
        holder.textView1.setText(parade_time.get(position));
        // A time text equal to this fixed marker string is shown with a red background and white
        // text. The else branch resets the colors, because a recycled holder would otherwise keep
        // the red of an earlier row.
        if("\u59dd\uff45\u6e6a\u93be\ue15e\u56ad".equals(parade_time.get(position))){
            holder.textView1.setBackgroundColor(Color.RED);
            holder.textView1.setTextColor(Color.WHITE);
        }else{
            holder.textView1.setBackgroundColor(Color.TRANSPARENT);
            holder.textView1.setTextColor(Color.BLACK);
        }
        holder.textView2.setText(parade_content.get(position));
    }

    @Override
    public int getItemCount() {
        return parade_time.size();
    }

    /**
     * Looks up both text views once per row view, so binding only sets text and colors.
     */
    class ParadeViewHolder extends RecyclerView.ViewHolder{
        TextView textView1;
        TextView textView2;

        public ParadeViewHolder(View itemView){
            super(itemView);
            textView1 = (TextView)itemView.findViewById(R.id.parade_time);
            textView2 = (TextView)itemView.findViewById(R.id.parade_content);
        }
    }
}
