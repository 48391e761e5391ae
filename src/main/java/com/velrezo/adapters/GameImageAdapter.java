/*
 * Supplies a grid with one ImageView cell per game, in list order, each showing that game's
 * URL-decoded image through Ion. The constructor keeps the list reference it is given, so count
 * and items follow any later change to that list; item ids are just positions.
 */
package com.velrezo.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velrezo.R;
import com.velrezo.models.Game;
import com.velrezo.utils.Strings;
import com.koushikdutta.ion.Ion;

import java.util.List;

/**
 * One grid cell a game, in list order, each showing the game's image.
 */
public class GameImageAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<Game> mGames;

    public GameImageAdapter(Activity activity, List<Game> games) {
        mActivity = activity;
        mGames = games;
    }

    @Override
    public int getCount() {
        return mGames.size();
    }

    @Override
    public Object getItem(int position) {
        return mGames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView cell = (ImageView) convertView;
        if (cell == null) {
            // A recycled cell is reused as it is; only without one is grid_item inflated, and its
            // root must be an ImageView for the cast above to hold.
            cell = (ImageView) mActivity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
        }
        Ion.with(cell).load(Strings.urlDecode(mGames.get(position).image));
        return cell;
    }
}
