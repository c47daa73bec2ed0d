/*
 * Shows a two-column grid of tiles built from two parallel static arrays. PLAYERS gives the
 * activity class each tile launches, and TITLES gives the string resource the tile shows at the
 * same index. The anonymous RecyclerView adapter takes its item count from PLAYERS.length, so the
 * two arrays must stay the same length and in the same order.
 */
package com.quadenex.lagudangdutnostalgia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher screen: one tile per player; a tap opens that player.
 */
public class Dashboard extends Activity {
    /**
     * Entry i here must match entry i of TITLES, so adding a player means adding to both arrays at
     * the same position.
     */
    static final Class<?>[] PLAYERS = {
            Audioplayer_1581133119_227a0b0add.class, Audioplayer_1581133119_50d4436d42.class,
            Audioplayer_1581133119_aeece39ea5.class, Audioplayer_1581133119_e1ee052f40.class,
            Audioplayer_1581133119_e3cb93355e.class, Audioplayer_1581133119_eb1552861c.class,
            Audioplayer_1581133120_048513e792.class, Audioplayer_1581133120_66c7785f6a.class};
    static final int[] TITLES = {
            R.string.audioplayer_1581133119_227a0b0add_title, R.string.audioplayer_1581133119_50d4436d42_title,
            R.string.audioplayer_1581133119_aeece39ea5_title, R.string.audioplayer_1581133119_e1ee052f40_title,
            R.string.audioplayer_1581133119_e3cb93355e_title, R.string.audioplayer_1581133119_eb1552861c_title,
            R.string.audioplayer_1581133120_048513e792_title, R.string.audioplayer_1581133120_66c7785f6a_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView tiles = findViewById(R.id.tiles);
        tiles.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tiles.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the view itself; the holder
                // is an empty anonymous subclass because ViewHolder is abstract.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_tile, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(TITLES[position]);
                // The position is read at click time through getAdapterPosition instead of being
                // captured at bind time, so a tap opens the player at the holder's current
                // position.
                holder.itemView.setOnClickListener(view ->
                        startActivity(new Intent(Dashboard.this, PLAYERS[holder.getAdapterPosition()])));
            }

            @Override
            public int getItemCount() {
                // TITLES must be at least this long, because onBindViewHolder indexes it with the
                // same position.
                return PLAYERS.length;
            }
        });
    }
}
