package com.bririlin.appstudio.view;

/**
 * A native view placed on a page web view that reacts when its page becomes or stops being the
 * current page of the reader.
 */
public interface InteractiveView {
    public void notifyWillAppear();

    public void notifyWillDisappear();
}
