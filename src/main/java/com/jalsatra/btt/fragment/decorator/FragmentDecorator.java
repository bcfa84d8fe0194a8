/*
 * Lifecycle calls a fragment forwards to its decorators, plus the method that links decorators
 * into a chain.
 */
package com.jalsatra.btt.fragment.decorator;

import android.content.Context;
import android.os.Bundle;

public interface FragmentDecorator {
    void addDecorator(FragmentDecorator decorator);
    void attach(Context context);
    void create(Bundle savedInstanceState);
    void resume();
    void pause();
}
