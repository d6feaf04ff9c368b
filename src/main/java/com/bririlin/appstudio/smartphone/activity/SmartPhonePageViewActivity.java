package com.bririlin.appstudio.smartphone.activity;

import com.bririlin.appstudio.activities.PageViewActivity;

/**
 * The reader on phones: PageViewActivity already branches on AppStudioCore.isSmartPhone(); this
 * class gives the phone reader its own manifest entry (same extras and configChanges).
 */
public class SmartPhonePageViewActivity extends PageViewActivity {
}
