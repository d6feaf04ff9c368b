/*
 * Builds its children in code in every constructor: a bold title above a row holding a single-line
 * name field and an Add button. Add trims the entered text. When the text is non-blank and a
 * listener is set, Add hands the text to the listener and then clears the field. This view does
 * not check for duplicate names.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.R;

/**
 * Title, name field and "Add" button above the tag list of BookmarkNoteBaseView; builds its own
 * children and hands a non-blank name to its listener.
 */
public class TagCreateView extends LinearLayout {

    public interface OnTagCreateListener {
        void onTagCreate(String name);
    }

    private TextView mTitle;
    private EditText mNameText;
    private OnTagCreateListener mListener;

    public TagCreateView(Context context) {
        super(context);
        init();
    }

    public TagCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagCreateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the title, field and button exist whichever way the view
     * was created. Children inflated from XML come after them.
     */
    private void init() {
        setOrientation(VERTICAL);
        mTitle = new TextView(getContext());
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        mNameText = new EditText(getContext());
        mNameText.setSingleLine(true);
        mNameText.setHint(R.string.tag_create_hint);
        // Width 0 with weight 1 gives the field all the row width left after the button's wrapped
        // width.
        row.addView(mNameText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button add = new Button(getContext());
        add.setText(R.string.tag_create_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = mNameText.getText().toString().trim();
                // Blank text, or no listener set, leaves the field as it is and does nothing.
                if (name.length() > 0 && mListener != null) {
                    mListener.onTagCreate(name);
                    // The field is cleared only after the listener has taken the name.
                    mNameText.setText("");
                }
            }
        });
        row.addView(add, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    public void setOnTagCreateListener(OnTagCreateListener listener) {
        mListener = listener;
    }
}
