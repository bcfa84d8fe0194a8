package com.jalsatra.btt.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalsatra.btt.fragment.decorator.FragmentDecorator;

/**
 * A {@link Fragment} which forwards its relevant lifecycle events to a chain of {@link FragmentDecorator}s.
 *
 * @see Fragment
 * @see FragmentDecorator
 */
public abstract class DecoratedFragment extends Fragment
{
    /**
     * Head of the decorator chain, or null while no decorator has been added. Only this front-most
     * layer is called directly by the lifecycle methods below.
     */
    private FragmentDecorator mDecorator = null;

    /**
     * Adds a new decorator layer. The previously added decorator becomes the child of the new one,
     * and the new one becomes the front-most layer.
     * @param decorator the new layer to be added, or {@code null}
     */
    public final void addDecorator(FragmentDecorator decorator)
    {
        // A null decorator is ignored. Adding the same instance twice would pass it to itself as
        // its child.
        if (decorator != null)
        {
            // Push the previous decorator down a layer...
            decorator.addDecorator(mDecorator);

            // ...and then push this new layer in as the front-most (first) layer
            mDecorator = decorator;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Each forwarding call runs after the framework's own handling of the event, and is
        // skipped while the chain is empty.
        super.onAttach(context);
        if (mDecorator != null) { mDecorator.attach(context); }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (mDecorator != null) { mDecorator.create(savedInstanceState); }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mDecorator != null) { mDecorator.resume(); }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mDecorator != null) { mDecorator.pause(); }
    }
}
