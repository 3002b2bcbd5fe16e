/*
 * Holds the check box, icon and two text views of one consent mode row. They are looked up once,
 * when the row is made, so binding the row later reads these fields instead of searching the
 * layout again.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.libsmileid.R;

/**
 * One consent mode row of {@link ConsentModeAdapter}.
 */
public class ConsentModeViewHolder extends RecyclerView.ViewHolder {
    CheckBox cb_check;
    ImageView iv_mode_icon;
    TextView tv_value;
    TextView tv_value_prompt;
    View view;

    /**
     * Each lookup gives null when the row layout has no view with that id.
     */
    public ConsentModeViewHolder(View itemView) {
        super(itemView);
        view = itemView;
        cb_check = itemView.findViewById(R.id.cb_check);
        iv_mode_icon = itemView.findViewById(R.id.iv_mode_icon);
        tv_value = itemView.findViewById(R.id.tv_value);
        tv_value_prompt = itemView.findViewById(R.id.tv_value_prompt);
    }
}
