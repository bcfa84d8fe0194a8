/*
 * Keeps a singly linked chain of decorators and passes each lifecycle call down it. At each link
 * this decorator's own hook runs first, then the same call goes to the next link, stopping where
 * that link is null.
 */
package com.jalsatra.btt.fragment.decorator;

import android.content.Context;
import android.os.Bundle;

public abstract class BaseFragmentDecorator implements FragmentDecorator {
    private FragmentDecorator mDecorator;

    public BaseFragmentDecorator() {
    }

    @Override
    public final void addDecorator(FragmentDecorator decorator) {
        if(decorator != null) {
            decorator.addDecorator(mDecorator);
            mDecorator = decorator;
        }
    }

    @Override
    public void attach(Context context) {
        onAttach(context);

        if(mDecorator != null)
            mDecorator.attach(context);
    }

    @Override
    public void create(Bundle savedInstanceState) {
        onCreate(savedInstanceState);

        if(mDecorator != null)
            mDecorator.create(savedInstanceState);
    }

    @Override
    public void resume() {
        onResume();

        if(mDecorator != null)
            mDecorator.resume();
    }

    @Override
    public void pause() {
        onPause();

        if(mDecorator != null)
            mDecorator.pause();
    }

    /**
     * Empty hooks that attach, create, resume and pause call before forwarding, so subclasses
     * override only the ones they need.
     */
    protected void onAttach(Context context) {
        // base implementation
    }

    protected void onCreate(Bundle savedInstanceState) {
        // base implementation
    }

    protected void onResume() {
        // base implementation
    }

    protected void onPause() {
        // base implementation
    }
}
