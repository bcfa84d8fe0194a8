package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.fragment.decorator.InfoFragmentDecorator;
import com.jalsatra.btt.presenter.ValveHistoryPresenter;

/**
 * Provides a read-only view of DIG activity
 *
 * Use the {@link HistoryFragment#newInstance()} factory method to
 * create an instance of this fragment.
 */
public class HistoryFragment extends DecoratedFragment
{
    /**
     * @return A new instance of fragment HistoryFragment.
     */
    public static HistoryFragment newInstance() { return new HistoryFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Decorators are added in onCreateView, after onAttach and onCreate have already run, so
        // they never receive attach or create for this instance. Each recreation of the view adds
        // a further layer.
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        DIGController controller = MyApplication.getInstance().getActiveController();
        InfoFragmentDecorator.with(this, R.id.device_info)
                .controller(controller)
                .decorate();
        new ValveHistoryPresenter(view.findViewById(R.id.history_container)).present(controller);

        // Added last, so this becomes the front-most layer.
        BackActionFragmentDecorator.with(this, R.string.settings).decorate();

        return view;
    }
}
