/*
 * Sets up the activity's back-arrow action bar with a fixed title resource. This happens once when
 * the Builder builds the decorator and again each time the chain's resume reaches its onResume
 * hook.
 */
package com.jalsatra.btt.fragment.decorator;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.fragment.DecoratedFragment;

/**
 * Shows the back arrow button and sets the action bar title to the given string resource
 */
public class BackActionFragmentDecorator extends BaseFragmentDecorator {

    private static final String TAG = "BackActionFragmentDecor";

    private int mTitleResId;

    protected BackActionFragmentDecorator(int titleResId) {
        mTitleResId = titleResId;
    }

    /**
     * Entry point for callers outside this package, since the Builder constructor is
     * package-private.
     */
    public static Builder with(DecoratedFragment fragment, int titleResId) {
        return new Builder(fragment, titleResId);
    }

    @Override
    public void onResume() {
        super.onResume();

        bind();
    }

    private void bind() {
        MainActivity.self.setupBackActionBar(mTitleResId);
    }

    public static final class Builder {
        private DecoratedFragment mFragment;
        private int mTitleResId;

        Builder(DecoratedFragment fragment, int titleResId) {
            mFragment = fragment;
            mTitleResId = titleResId;
        }

        /**
         * Binds right away so the action bar is set before the first resume, then hands the
         * decorator to the fragment's addDecorator.
         */
        public BackActionFragmentDecorator decorate() {
            BackActionFragmentDecorator decorator = new BackActionFragmentDecorator(
                    mTitleResId
            );
            decorator.bind();
            mFragment.addDecorator(decorator);
            return decorator;
        }
    }
}
