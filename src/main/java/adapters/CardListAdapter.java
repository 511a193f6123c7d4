/*
 * Fills a RecyclerView with one row per card, built in code rather than from a layout file. Each
 * row is a vertical stack of three text views: the masked number, the card type and the status.
 * Known status codes become a translated label with a colour, and any other code is shown as it
 * is. The list and session id are fixed when the adapter is created. A tap looks up the card at
 * the row's current position and passes it, with the session id, to the details screen.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kh.ipay.mobile.R;
import kh.ipay.mobile.models.bank.Card;
import kh.ipay.mobile.ui.bank.m_banking.cards.ActCardDetails;

/**
 * The customer's ATM cards: masked number, card type and status. Tapping a card opens
 * ActCardDetails with the card ("card_icon") and the card session id ("sessionId") it needs to
 * activate or suspend the card.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    /**
     * Holds the caller's list itself, so a change to that list must be followed by an adapter
     * notify call.
     */
    private final List<Card> cards;
    private final Activity activity;
    /**
     * Passed unchanged to every details screen this adapter opens.
     */
    private final String sessionId;

    public CardListAdapter(List<Card> cards, Activity activity, String sessionId) {
        this.cards = cards;
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        Card card = cards.get(position);
        holder.numberView.setText(card.getMaskedCardNumber());
        holder.typeView.setText(card.getCardType());
        String status = card.getStatus();
        // Codes are matched ignoring case, so "na" also counts as not activated. The mapping is
        // "A" active (green), "NA" not activated (orange) and "S" suspended (red).
        if ("A".equalsIgnoreCase(status)) {
            holder.statusView.setText(R.string.active);
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.light_green));
        } else if ("NA".equalsIgnoreCase(status)) {
            holder.statusView.setText(R.string.not_activated);
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.orange));
        } else if ("S".equalsIgnoreCase(status)) {
            holder.statusView.setText(R.string.suspended);
            holder.statusView.setTextColor(activity.getResources().getColor(R.color.light_red));
        } else {
            holder.statusView.setText(status);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind, because rows
                // can move after binding. NO_POSITION means the holder no longer stands for an
                // item, so the click does nothing.
                int at = holder.getAdapterPosition();
                if (at == RecyclerView.NO_POSITION) {
                    return;
                }
                Intent intent = new Intent(activity, ActCardDetails.class);
                // The whole card goes under the key "card_icon", which is the key the details
                // screen has to read.
                intent.putExtra("card_icon", cards.get(at));
                intent.putExtra("sessionId", sessionId);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView numberView;
        final TextView typeView;
        final TextView statusView;

        CardViewHolder(ViewGroup parent) {
            super(new LinearLayout(parent.getContext()));
            LinearLayout row = (LinearLayout) itemView;
            row.setOrientation(LinearLayout.VERTICAL);
            // RecyclerView.LayoutParams are used because the row is a direct child of the
            // RecyclerView; it fills the width and wraps its height.
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // 14dp is converted to pixels for the screen density. For example, at density 2.0 this
            // gives 28 px on each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    parent.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            TypedValue ripple = new TypedValue();
            // With resolveRefs true, this yields the theme's selectable background, the touch
            // feedback. If the theme lacks that attribute, the row gets no background.
            if (parent.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
                row.setBackgroundResource(ripple.resourceId);
            }
            numberView = new TextView(parent.getContext());
            numberView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            typeView = new TextView(parent.getContext());
            statusView = new TextView(parent.getContext());
            row.addView(numberView);
            row.addView(typeView);
            row.addView(statusView);
        }
    }
}
