// Small own replacement of cardslib's CardViewNative (it.gmariotti.cardslib), called members only:
// shows a card's header (its inner layout) above the card's inner list.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

public class CardViewNative extends FrameLayout {
    protected Card mCard;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        // Unlike cardslib, which inflates the card's layout resource, this stub builds the header
        // and inner list views in code.
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), column, false);
            column.addView(headerView);
            header.setupInnerViewElements(column, headerView);
        }
        LinearListView inner = new LinearListView(getContext());
        column.addView(inner);
        card.setupInnerViewElements(column, inner);
        addView(column);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
