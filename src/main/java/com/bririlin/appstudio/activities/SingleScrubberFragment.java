/*
 * Builds one scrubber page from its arguments: a preview bitmap decoded from a file path and, when
 * asked for, a title bar in the colour of the page's section. The host must be a
 * ScrubberViewActivity, which resolves the section, receives the tapped page through
 * setActivityResult, and supplies the pinch listener. All state lives in the fragment arguments,
 * which the system keeps when it recreates the fragment.
 */
package com.bririlin.appstudio.activities;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.Section;
import com.bririlin.appstudio.util.ColorUtils;

/**
 * One page of the full-screen scrubber: the page's preview image, optionally under its section
 * title. A tap returns the page to the reader; on tablets a pinch-out does too.
 */
public class SingleScrubberFragment extends Fragment {
    /**
     * Bundle keys under which newInstance stores the arguments that onCreateView reads back.
     */
    private static final String ARG_PAGE_IDENTIFIER = "page_identifier";
    private static final String ARG_PREVIEW_IMAGE_PATH = "preview_image_path";
    private static final String ARG_DISPLAY_SECTION_TITLE = "display_section_title";

    /**
     * The values go into arguments rather than constructor parameters. The system can then
     * recreate the fragment with its default constructor and still find them.
     */
    public static Fragment newInstance(String pageIdentifier, String previewImagePath, boolean displaySectionTitle) {
        SingleScrubberFragment fragment = new SingleScrubberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGE_IDENTIFIER, pageIdentifier);
        args.putString(ARG_PREVIEW_IMAGE_PATH, previewImagePath);
        args.putBoolean(ARG_DISPLAY_SECTION_TITLE, displaySectionTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String pageIdentifier = getArguments().getString(ARG_PAGE_IDENTIFIER);
        // The cast throws a ClassCastException if the fragment is added to any other kind of
        // activity.
        final ScrubberViewActivity activity = (ScrubberViewActivity) getActivity();
        View root = inflater.inflate(R.layout.fragment_single_scrubber, container, false);
        ImageView image = (ImageView) root.findViewById(R.id.scrubber_preview_image);
        // The file is decoded when the view is created. A null or unreadable path gives a null
        // bitmap and an empty image.
        image.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString(ARG_PREVIEW_IMAGE_PATH)));

        TextView sectionTitle = (TextView) root.findViewById(R.id.scrubber_section_title);
        Section section = null;
        if (getArguments().getBoolean(ARG_DISPLAY_SECTION_TITLE)) {
            // The section is looked up only when requested. Otherwise section stays null and the
            // title is hidden, just as when the host finds no section.
            section = activity.getPageSection(Page.pageForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), pageIdentifier));
        }
        if (section != null) {
            // Falls back to black both when the section has no colour string and when ColorUtils
            // returns no value for it. The text gets the complement of whichever colour was
            // chosen.
            Integer colour = section.getColour() != null ? ColorUtils.getColorValue(section.getColour()) : null;
            colour = colour != null ? colour : Color.BLACK;
            sectionTitle.setBackgroundColor(colour);
            sectionTitle.setTextColor(ColorUtils.getComplementColor(colour));
            sectionTitle.setText(section.getTitle());
        } else {
            sectionTitle.setVisibility(View.GONE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setActivityResult(pageIdentifier);
            }
        });
        // On phones no detector is attached, so only a tap returns a page.
        if (!AppStudioCore.getInstance().isSmartPhone()) {
            // the image takes the touches, so the pager never sees the pinch
            final ScaleGestureDetector detector = new ScaleGestureDetector(activity, activity.getScaleListener());
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    detector.onTouchEvent(event);
                    // Returning false lets the same events reach the click listener, so a tap
                    // still registers while the detector watches for a pinch.
                    return false;
                }
            });
        }
        return root;
    }
}
