// Small own replacement of cardslib's CardWithList (it.gmariotti.cardslib), called members only:
// a card whose rows come from initChildren(), each inflated from getChildLayoutId() and clickable.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public abstract class CardWithList extends Card {
    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        CardHeader header = initCardHeader();
        if (header != null) {
            addCardHeader(header);
        }
        initCard();
        mChildren = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    public abstract int getChildLayoutId();

    /** Builds one row per child into the LinearListView that CardViewNative gives. */
    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        final LinearListView listView = (LinearListView) view;
        listView.removeAllViews();
        if (mChildren == null) {
            return;
        }
        // This stub inflates and adds each row itself, whereas cardslib hands the children to a
        // LinearListAdapter set on the LinearListView.
        LayoutInflater inflater = LayoutInflater.from(listView.getContext());
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject object = mChildren.get(i);
            View row = setupChildView(i, object, inflater.inflate(getChildLayoutId(), listView, false), listView);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(listView, v, position, object);
                    }
                }
            });
            listView.addView(row);
        }
    }

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public class DefaultListObject implements ListObject {
        protected OnItemClickListener mOnItemClickListener;

        /**
         * The parent card is ignored in this stub, while cardslib's DefaultListObject keeps it and
         * returns it from getParentCard.
         */
        public DefaultListObject(Card parentCard) {
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }
}
