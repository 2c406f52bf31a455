// Small own replacement of cardslib's Card (it.gmariotti.cardslib), called members only.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }

    /** Fills the card's inner view; CardViewNative calls it when it shows the card. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
