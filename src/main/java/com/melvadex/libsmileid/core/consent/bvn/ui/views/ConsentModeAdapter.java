/*
 * Shows each consent mode as a row with an icon, its value and a prompt, and after a tap leaves
 * only the tapped row checked. Each tap is first reported by position to a
 * ConsentModeClickListener. The selection flags in the list are then rewritten and every row is
 * rebound.
 */
package com.melvadex.libsmileid.core.consent.bvn.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.melvadex.libsmileid.R;
import com.melvadex.libsmileid.core.consent.model.BVNConsentMode;

import java.util.Collections;
import java.util.List;

public class ConsentModeAdapter extends RecyclerView.Adapter<ConsentModeViewHolder> {
    Context context;
    List<BVNConsentMode> list = Collections.emptyList();
    ConsentModeClickListener modeClickListener;

    public ConsentModeAdapter(List<BVNConsentMode> modes, Context context, ConsentModeClickListener modeClickListener) {
        this.list = modes;
        this.context = context;
        this.modeClickListener = modeClickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(ConsentModeViewHolder holder, final int listPosition) {
        final int position = holder.getAdapterPosition();
        holder.cb_check.setChecked(list.get(listPosition).isSelected());

        // A key equal to "email" in any case gets the email icon; every other key gets the SMS
        // icon.
        holder.iv_mode_icon.setImageDrawable(context.getResources().getDrawable(
                list.get(listPosition).getKey().equalsIgnoreCase("email") ? R.drawable.ic_email : R.drawable.ic_sms)
        );

        holder.tv_value.setText(list.get(listPosition).getValue());
        // Here the test is whether the lowercased key contains "sms": a key of "SMS" gives "An sms
        // with the OTP...", and any other key reads as email.
        holder.tv_value_prompt.setText(String.format("An %1$s with the OTP will be sent to %2$s to verify your identity",
                list.get(listPosition).getKey().toLowerCase().contains("sms") ? "sms" : "email", list.get(listPosition).getValue()));

        holder.view.setOnClickListener(view -> onItemSelected(position));
    }

    @Override
    public ConsentModeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_consent_mode, parent, false);
        return new ConsentModeViewHolder(view);
    }

    /**
     * For three rows and a tap on position 1, the flags become false, true, false; rebinding the
     * full range then refreshes every checkbox from those flags.
     */
    private void onItemSelected(int position) {
        modeClickListener.onModeClicked(position);
        for (int j = 0; j < list.size(); j++) {
            list.get(j).setSelected(j == position);
        }
        notifyItemRangeChanged(0, list.size());
    }

    public interface ConsentModeClickListener {
        void onModeClicked(int position);
    }
}
