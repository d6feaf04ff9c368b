package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the note (and bookmark) popups: a multiple-choice list of the user's tags, a view to
 * create a tag, and save/cancel buttons. Its layout holds the ids tag_list, tag_create_view,
 * save_button and cancel_button; subclasses call initializeView() from onFinishInflate.
 */
public abstract class BookmarkNoteBaseView extends LinearLayout {
    private static final String TAG = BookmarkNoteBaseView.class.getSimpleName();

    /** Rows of tagListView, in this order. */
    protected List<UserTag> allTagList = new ArrayList<UserTag>();
    protected AbsListView tagListView;
    protected TagCreateView tagCreatedView;
    /** The page the note or bookmark is for; set by the host. */
    protected Page currentPage;
    private ArrayAdapter<UserTag> mTagAdapter;

    public BookmarkNoteBaseView(Context context) {
        super(context);
    }

    public BookmarkNoteBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkNoteBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up the tag list, tag-create view and buttons, fills the list (initializeTagList) and
     * wires the buttons to save() / cancel().
     */
    public void initializeView() {
        tagListView = (AbsListView) findViewById(R.id.tag_list);
        tagCreatedView = (TagCreateView) findViewById(R.id.tag_create_view);
        initializeTagList();
        mTagAdapter = new ArrayAdapter<UserTag>(getContext(), android.R.layout.simple_list_item_multiple_choice,
                android.R.id.text1, allTagList);
        tagListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        tagListView.setAdapter(mTagAdapter);
        tagCreatedView.setOnTagCreateListener(new TagCreateView.OnTagCreateListener() {
            @Override
            public void onTagCreate(String name) {
                createTag(name);
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public void setCurrentPage(Page page) {
        currentPage = page;
    }

    /**
     * Fills allTagList; by default with every user-defined tag.
     */
    public void initializeTagList() {
        allTagList = UserTag.getAllUserDefinedTags();
    }

    /**
     * Checks the tag with that name (ignoring case), saving a new UserTag first when there is none.
     */
    protected void createTag(String name) {
        UserTag tag = null;
        for (UserTag t : allTagList) {
            if (name.equalsIgnoreCase(t.name)) {
                tag = t;
            }
        }
        if (tag == null) {
            tag = new UserTag();
            tag.name = name;
            try {
                tag.save(AppStudioCore.getInstance().getWritableDatabase());
            } catch (DatabaseException e) {
                Log.e(TAG, "Failed to save tag " + name, e);
                return;
            }
            allTagList.add(tag);
            mTagAdapter.notifyDataSetChanged();
        }
        tagListView.setItemChecked(allTagList.indexOf(tag), true);
    }

    /**
     * The tags checked in tagListView, in list order.
     */
    protected List<UserTag> getSelectedItems() {
        List<UserTag> selected = new ArrayList<UserTag>();
        SparseBooleanArray checked = tagListView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < allTagList.size(); i++) {
            if (checked.get(i)) {
                selected.add(allTagList.get(i));
            }
        }
        return selected;
    }

    public abstract void save();

    public abstract void cancel();
}
