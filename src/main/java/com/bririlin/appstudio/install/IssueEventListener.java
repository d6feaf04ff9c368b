package com.bririlin.appstudio.install;

import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

/**
 * An event listener for one issue: only events whose ISSUE_ID equals getIssueIdentifier() reach
 * handleIssueEvent.
 */
public abstract class IssueEventListener implements EventListener {

    public abstract void handleIssueEvent(Event event);

    public abstract String getIssueIdentifier();

    @Override
    public void handleEvent(Event event) {
        String issueId = event.getStringProperty("ISSUE_ID");
        if (issueId != null && issueId.equals(getIssueIdentifier())) {
            handleIssueEvent(event);
        }
    }
}
