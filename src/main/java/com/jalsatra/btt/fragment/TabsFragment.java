/*
 * Hosts a bottom tab bar of three buttons that swaps one of three child fragments into a shared
 * container. The constructor builds the child fragments into a static list in the order home,
 * controller settings, manual run, which matches the order of tabButtons, so one index picks both
 * the fragment and the highlighted button. onCreateView wires each button to selectTab with its
 * index and then re-selects the stored tabIndex. Tearing down the view saves the application's
 * active controller.
 */
package com.jalsatra.btt.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;

import java.util.ArrayList;

public class TabsFragment extends Fragment {
    /**
     * Static, so every TabsFragment shares it; each construction replaces it with fresh child
     * fragments.
     */
    private static ArrayList<Fragment> tabs;
    /**
     * Starts at 0, so a new view opens on the home tab; it lives on the fragment instance, so it
     * outlasts a rebuilt view.
     */
    private int tabIndex;
    private FragmentManager fragmentManager;
    private ArrayList<View> tabButtons;

    public TabsFragment() {
        TabsFragment.tabs = new ArrayList<>();
        TabsFragment.tabs.add(HomeFragment.newInstance(true));
        TabsFragment.tabs.add(new ControllerSettingsFragment());
        TabsFragment.tabs.add(new ManualRunFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tabs, container, false);

        // The child manager nests the tab fragments inside this fragment rather than in the
        // activity.
        this.fragmentManager = this.getChildFragmentManager();

        View tabHome = view.findViewById(R.id.bottom_tab_home);
        View tabControllerSettings = view.findViewById(R.id.bottom_tab_controller_settings);
        View tabManualRun = view.findViewById(R.id.bottom_tab_manual_run);

        // This order must match the tabs list and the indices passed in the click listeners below,
        // since selectTab uses one index for both.
        this.tabButtons = new ArrayList<>();
        this.tabButtons.add(tabHome);
        this.tabButtons.add(tabControllerSettings);
        this.tabButtons.add(tabManualRun);

        ((TextView)tabHome.findViewById(R.id.tab_label)).setText(R.string.home);
        ((TextView)tabControllerSettings.findViewById(R.id.tab_label)).setText(R.string.controller_settings);
        ((TextView)tabManualRun.findViewById(R.id.tab_label)).setText(R.string.manual_run);

        ((ImageView)tabHome.findViewById(R.id.tab_icon)).setImageResource(R.drawable.tab_icon_home);
        ((ImageView)tabControllerSettings.findViewById(R.id.tab_icon)).setImageResource(R.drawable.tab_icon_sprocket);
        ((ImageView)tabManualRun.findViewById(R.id.tab_icon)).setImageResource(R.drawable.tab_icon_drop);

        tabHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabsFragment.this.selectTab(0);
            }
        });
        tabControllerSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabsFragment.this.selectTab(1);
            }
        });
        tabManualRun.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TabsFragment.this.selectTab(2);
            }
        });

        // Runs only after the manager and buttons are set, since selectTab uses both; for example,
        // if tab 2 was chosen before the view was rebuilt, manual run is shown again.
        this.selectTab(this.tabIndex);

        return view;
    }

    public int getTabIndex() {
        return this.tabIndex;
    }

    /**
     * index must be 0 to 2, a position in both lists, or ArrayList.get throws. The replace is
     * queued, every button is recoloured (colorPrimary for the chosen one, text_color_selected for
     * the others), then the transaction is committed and the index stored.
     */
    public void selectTab(int index) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, TabsFragment.tabs.get(index));

        for (int i = 0; i < this.tabButtons.size(); i++) {
            if (i == index) {
                ((TextView) this.tabButtons.get(i).findViewById(R.id.tab_label)).setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null));
                ((ImageView) this.tabButtons.get(i).findViewById(R.id.tab_icon)).setColorFilter(ResourcesCompat.getColor(this.getResources(), R.color.colorPrimary, null));
            } else {
                ((TextView) this.tabButtons.get(i).findViewById(R.id.tab_label)).setTextColor(ResourcesCompat.getColor(this.getResources(), R.color.text_color_selected, null));
                ((ImageView) this.tabButtons.get(i).findViewById(R.id.tab_icon)).setColorFilter(ResourcesCompat.getColor(this.getResources(), R.color.text_color_selected, null));
            }
        }

        transaction.commit();

        this.tabIndex = index;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Persists the active controller each time this view is destroyed.
        MyApplication.getInstance().getActiveController().save();
    }
}
