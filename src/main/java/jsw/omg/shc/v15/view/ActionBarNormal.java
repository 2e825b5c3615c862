/*
 * Builds a horizontal title bar from an inflated layout. Taps on its left button, and on its right
 * icon or right text, go to one listener that can be replaced at any time.
 */
package jsw.omg.shc.v15.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jsw.omg.shc.v15.R;

/**
 * Page title bar: left button, title, right text and right icon (res/layout/view_actionbar_normal).
 * Taps on the left button and on the right icon or text go to the {@link ActionListener}.
 */
public class ActionBarNormal extends LinearLayout {
    /**
     * Callback for the two tap targets; the right text and the right icon both report as
     * onClickRightButton.
     */
    public interface ActionListener {
        void onClickLeftButton();

        void onClickRightButton();
    }

    private final TextView mTitle;
    private final TextView mRightText;
    private final View mRightIcon;
    /**
     * May be null; the click handlers read it on each tap, so a listener set after construction
     * still gets taps.
     */
    private ActionListener mListener;

    public ActionBarNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The layout is inflated with this view as parent, so its children join this LinearLayout;
        // the findViewById calls below must come after this line to find them.
        inflate(context, R.layout.view_actionbar_normal, this);
        mTitle = findViewById(R.id.actionbarTitle);
        mRightText = findViewById(R.id.actionbarRightText);
        mRightIcon = findViewById(R.id.actionbarRightIcon);

        findViewById(R.id.actionbarLeftButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before any listener is set are dropped.
                if (mListener != null) mListener.onClickLeftButton();
            }
        });
        OnClickListener right = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onClickRightButton();
            }
        };
        // One handler is shared by icon and text, so hiding either one leaves the other clickable
        // with the same effect.
        mRightIcon.setOnClickListener(right);
        mRightText.setOnClickListener(right);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setRightText(String text) {
        mRightText.setText(text);
    }

    public void setRightTextVisibility(int visibility) {
        mRightText.setVisibility(visibility);
    }

    public void setRightIconVisibility(int visibility) {
        mRightIcon.setVisibility(visibility);
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }
}
