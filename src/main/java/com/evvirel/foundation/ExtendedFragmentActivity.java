/*
 * Builds the content view in onInitUI, then calls BaseFragmentActivity's version, which marks the
 * super call. Without a custom layout it sets the base layout and inflates the content layout into
 * the ViewStub with the given id. getCustomLayout throws unless it is overridden.
 */
package com.evvirel.foundation;

import android.view.ViewStub;
import android.view.Window;

public abstract class ExtendedFragmentActivity extends BaseFragmentActivity {

    protected boolean isCustomLayout() {
        return false;
    }

    protected int getCustomLayout() {
        throw new UnsupportedOperationException();
    }

    protected abstract int getBaseLayout();

    protected abstract int getContentStubView();

    protected abstract int getContentLayout();

    @Override
    public void onInitUI() {
        // Must precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isCustomLayout()) {
            setContentView(getCustomLayout());
        } else {
            setContentView(getBaseLayout());
            ViewStub stub = (ViewStub) findViewById(getContentStubView());
            stub.setLayoutResource(getContentLayout());
            stub.inflate();
        }
        super.onInitUI();
    }
}
