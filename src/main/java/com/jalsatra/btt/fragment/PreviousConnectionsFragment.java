package com.jalsatra.btt.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalsatra.btt.MainActivity;
import com.jalsatra.btt.MyApplication;
import com.jalsatra.btt.R;
import com.jalsatra.btt.UIHelpers;
import com.jalsatra.btt.api.highlevel.DIGController;
import com.jalsatra.btt.api.highlevel.DIGSDK;
import com.jalsatra.btt.fragment.decorator.BackActionFragmentDecorator;
import com.jalsatra.btt.presenter.DeviceInfoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists previously connected controllers, most recent first. Tapping one opens a read-only
 * HomeFragment for it.
 */
public class PreviousConnectionsFragment extends DecoratedFragment
{
    /**
     * Back stack name used when opening a controller from the history
     */
    private static final String BACKSTACK_NAME = "connectedHistory";

    /** @return A new instance of PreviousConnectionsFragment */
    public static PreviousConnectionsFragment newInstance()
    {
        return new PreviousConnectionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_previous_connections, container, false);

        // Tell app that we're allowing return to history
        MainActivity.self.returnToPreviousConnections = true;

        // Get all the previously connected controllers
        List<DIGController> controllers = new ArrayList<>(DIGSDK.getHistoryRepository().getAll());

        // Sort the controllers by most recently connected
        Collections.sort(controllers, new Comparator<DIGController>() {
            @Override
            public int compare(DIGController lhs, DIGController rhs) {
                if (lhs == rhs) {
                    return 0;
                }
                // Descending by last-connected time: 200 sorts before 100. Collections.sort is
                // stable, so equal times keep repository order.
                if (lhs.getLastConnected() < rhs.getLastConnected()) {
                    return 1;
                }
                if (lhs.getLastConnected() > rhs.getLastConnected()) {
                    return -1;
                }
                return 0;
            }
        });

        // Fill the listview with the list of controllers
        DIGControllerAdapter adapter = new DIGControllerAdapter(getActivity(), R.layout.controller_item_history, controllers);
        ListView listView = view.findViewById(R.id.controller_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DIGController controller = (DIGController) parent.getItemAtPosition(position);

                // Ignore any entries without a valid serial number
                if (controller.getDigDevice().getSerialNumber() != 0)
                {
                    // false opens the home screen without connection or power display, loading
                    // timer or update toast.
                    HomeFragment fragment = HomeFragment.newInstance(false);
                    // Must be set before the transaction runs, because HomeFragment reads the
                    // active controller in onCreateView.
                    MyApplication.getInstance().setActiveController(controller);
                    // Added to the back stack so Back returns to this list.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, fragment)
                            .addToBackStack(BACKSTACK_NAME).commit();
                }
            }
        });

        // Attach a back-action fragment decorator
        BackActionFragmentDecorator.with(this, R.string.connection_history_title).decorate();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Tell the app we're disabling the return to history
        MainActivity.self.returnToPreviousConnections = false;
    }

    public class DIGControllerAdapter extends ArrayAdapter<DIGController>
    {

        public DIGControllerAdapter(Context context, int resource, List<DIGController> objects)
        {
            super(context, resource, objects);
        }
        public DIGControllerAdapter(Context context, int resource, DIGController[] objects)
        {
            super(context, resource, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DIGController controller = getItem(position);
            UIHelpers.ViewHolder holder;
            // Row views are recycled: a new row is inflated only when none is offered, and the
            // holder is stored in its tag.
            if (convertView == null)
            {
                // If the view hasn't been created yet, then we inflate and store it
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.controller_item_history, parent, false);
                holder = new UIHelpers.ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                // Otherwise reuse the stored holder
                holder = (UIHelpers.ViewHolder) convertView.getTag();
            }

            // Pass the controller to the device info view
            new DeviceInfoView(getContext(), holder).update(controller);

            return convertView;
        }
    }
}
