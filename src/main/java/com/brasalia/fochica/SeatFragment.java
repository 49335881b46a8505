/*
 * Shows one seat's items as an expandable list, with a header for the seat's aggregate occupancy
 * and two calibration buttons. Data and every user action go through the SeatFragmentListener that
 * the host must implement. It is set in onAttach and cleared in onDetach, so the view and refresh
 * methods need the fragment attached. The expanded list records which item panels are open by
 * adapter position. It survives recreation through saved state, grows as rows are clicked, and
 * getView reads it whenever rows are rebuilt. The editable flag, set by setCalibrationEnabled,
 * decides whether rows offer the activity-mode choice.
 */
package com.brasalia.fochica;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class SeatFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = "u";

    private SeatFragmentListener listener;

    /**
     * Both come from the arguments in onCreate and stay 0 without them; seatId keys every listener
     * call.
     */
    private int position;
    private int seatId;

    View rootView;
    SeatItemAdapter adapter;
    TextView aggregatedStateText;
    EnumIconView aggregatedStateIcon;
    View header;
    View footer;
    Button occupiedButton;
    Button emptyButton;

    /**
     * Read by getView: mode radio buttons are preselected only while this is true; otherwise they
     * are disabled.
     */
    boolean editable = false;

    /**
     * Open state per adapter position, header excluded; it may be shorter than the item list, and
     * missing entries count as closed.
     */
    ArrayList<Boolean> expanded;

    /**
     * The keys "position" and "seatid" must match the ones read back in onCreate. The fragment
     * keeps no copy of address.
     */
    public static SeatFragment newInstance(int position, String address, int seatId) {
        Log.d(TAG, "newInstance: " + position);
        SeatFragment fragment = new SeatFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        b.putInt("seatid", seatId);
        fragment.setArguments(b);
        return fragment;
    }

    // Required empty public constructor
    public SeatFragment() {
        Log.d(TAG, "SeatFragment: constructor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            seatId = getArguments().getInt("seatid");
        }
        Log.d(TAG, "onCreate: " + position);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        if (expanded != null)
            Log.d(TAG, "onSaveInstanceState: size=" + expanded.size());
        else
            Log.d(TAG, "onSaveInstanceState: null");
        // A null list is stored as null, and onViewStateRestored turns that into an empty list. The key must
        // match the one read there.
        b.putSerializable("expanded", expanded);
        super.onSaveInstanceState(b);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored: stateExists=" + (savedInstanceState != null));
        // Saved state wins, and an absent entry gives an empty list, so every panel starts closed.
        if (savedInstanceState != null) {
            Serializable s = savedInstanceState.getSerializable("expanded");
            if (s != null) {
                // Unchecked cast relying on onSaveInstanceState having written an
                // ArrayList<Boolean> under this key.
                expanded = (ArrayList<Boolean>) s;
                Log.d(TAG, "onViewStateRestored: deserialized size=" + expanded.size());
            } else {
                expanded = new ArrayList<>();
            }
        } else {
            // No saved state: a list kept by this same instance from an earlier view is reused, so
            // open panels stay open.
            if (expanded != null)
                Log.d(TAG, "onViewStateRestored: list exists, size=" + expanded.size());
            else
                expanded = new ArrayList<>();
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: pos=" + position);

        rootView = inflater.inflate(R.layout.fragment_seat, container, false);
        ListView listView = (ListView)rootView.findViewById(R.id.listview);

        // Without a listener no adapter is made and the list shows no items.
        if (listener != null) {
            List<SeatItem> seatItems = listener.getSeatItems(seatId);
            // A null result becomes an empty list so the sizing and the adapter below still work.
            if (seatItems == null) {
                Log.d(TAG, "onCreateView: data not available");
                seatItems = new ArrayList<>();
            }
            Log.d(TAG, "onCreateView: data size=" + seatItems.size());
            // Fills only when nothing is kept yet; onViewStateRestored runs after this method and
            // can still replace the list.
            if (expanded == null) {
                expanded = new ArrayList<>(seatItems.size());
                fillList(expanded, seatItems.size(), false);
            }
            adapter = new SeatItemAdapter(getContext(), R.layout.listview_item_seat, seatItems);
        } else {
            Log.e(TAG, "onCreateView: No data source");
            if (expanded == null)
                expanded = new ArrayList<>();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Log.d(TAG, "onItemClick: pos=" + pos);
                    // Position 0 is the header row and the row after the items is the footer;
                    // neither has an item.
                    if (pos == 0 || pos > adapter.getCount())
                        return;

                    // Header view is included in the position (subtract it)
                    --pos;

                    SeatItem item = adapter.getItem(pos);
                    View panel = view.findViewById(R.id.expandingPanel);
                    // Pads expanded so index pos exists before set; for example, the third item
                    // row (list position 3, pos 2) on an empty list adds three false entries.
                    fillList(expanded, pos + 1, false);
                    // Toggles the panel on the clicked row directly and records the result, so a
                    // rebuilt row shows the same state.
                    if (panel.getVisibility() == View.GONE) {
                        panel.setVisibility(View.VISIBLE);
                        expanded.set(pos, true);
                    } else {
                        panel.setVisibility(View.GONE);
                        expanded.set(pos, false);
                    }

                    // The listener receives the item's own index, not its list position.
                    if (item != null)
                        listener.onItemClick(seatId, item.index);
                }
            }
        );

        // Header and footer belong to the ListView, not the adapter, which is why clicks are
        // shifted by one.
        header = inflater.inflate(R.layout.listview_header_seat, null, false);
        listView.addHeaderView(header);

        aggregatedStateText = (TextView)header.findViewById(R.id.aggregated_state_textview);
        aggregatedStateIcon = (EnumIconView)header.findViewById(R.id.aggregated_state_icon);
        updateAggregatedState();

        footer = inflater.inflate(R.layout.listview_footer_seat, null, false);
        listView.addFooterView(footer);

        occupiedButton = (Button)rootView.findViewById(R.id.calibrate_occupied_button);
        occupiedButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // true asks for occupied calibration, and false (below) for empty.
                    listener.onCalibrate(seatId, true);
                }
            }
        );
        emptyButton = (Button)rootView.findViewById(R.id.calibrate_empty_button);
        emptyButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCalibrate(seatId, false);
                }
            }
        );
        // Enabled from the listener's current answer; setCalibrationEnabled can change this later.
        if (listener != null) {
            boolean allowEdit = listener.isCalibrationAvailable();
            emptyButton.setEnabled(allowEdit);
            occupiedButton.setEnabled(allowEdit);
        }
        return rootView;
    }

    /**
     * Appends value until the list reaches size; it never shrinks or overwrites, and does nothing
     * if the list is already that long.
     */
    private <T> void fillList(ArrayList<T> expanded, int size, T value) {
        while (expanded.size() < size) {
            expanded.add(value);
        }
    }

    /**
     * Needs onCreateView to have run, since the buttons and adapter are made there; refresh
     * redraws rows so getView sees the new flag.
     */
    public void setCalibrationEnabled(boolean enabled) {
        emptyButton.setEnabled(enabled);
        occupiedButton.setEnabled(enabled);
        editable = enabled;
        refresh();
    }

    public void updateAggregatedState() {
        // Leaves the header unchanged when there is no snapshot or no seat info.
        SeatManager.SeatSnapshot snapshot = listener.getSeatSnapshot(seatId);
        if (snapshot != null && snapshot.getSeatInfo() != null) {
            aggregatedStateText.setText(snapshot.getSeatInfo().occupancy.getLabelRes());
            aggregatedStateIcon.setIcon(snapshot.getSeatInfo().occupancy);
        }
    }

    /**
     * Reloads the seat's items and its aggregated state from the listener.
     */
    public void refreshData() {
        List<SeatItem> seatItems = listener.getSeatItems(seatId);
        // Replaces the adapter's contents, and a null list leaves it empty; open panel states in
        // expanded are kept.
        adapter.clear();
        if (seatItems != null)
            adapter.addAll(seatItems);
        updateAggregatedState();
    }

    /**
     * Like refreshData, with every panel closed again.
     */
    public void resetData() {
        // An empty list works because getView treats positions beyond its size as closed.
        expanded = new ArrayList<>();
        refreshData();
    }

    public void refresh() {
        // Rows are rebuilt from the current items, expanded and editable.
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one row per SeatItem, showing info and reading where present and wiring the mode
     * radio group and panel state.
     */
    public class SeatItemAdapter extends ArrayAdapter<SeatItem> {
        int layoutResource;

        public SeatItemAdapter(Context context, int layoutResource, List<SeatItem> objects) {
            super(context, layoutResource, objects);
            this.layoutResource = layoutResource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // The list must hold no null items; one makes rendering throw.
            SeatItem item = getItem(position);
            if (item == null)
                throw new InvalidParameterException();
            // A fresh row is inflated on every call and convertView is not reused, so disabled
            // buttons or old listeners never carry over.
            View view = SeatFragment.this.getActivity().getLayoutInflater().inflate(layoutResource, parent, false);

            TextView index = (TextView) view.findViewById(R.id.textViewId);
            TextView location = (TextView) view.findViewById(R.id.textViewLocation);
            ImageView deactivated = (ImageView) view.findViewById(R.id.imageViewStateDeactivated);
            EnumIconView stateIcon = (EnumIconView) view.findViewById(R.id.iconViewState);
            TextView type = (TextView) view.findViewById(R.id.textViewType);
            TextView value = (TextView) view.findViewById(R.id.textViewValue);
            TextView textViewTriggerLow = (TextView) view.findViewById(R.id.textViewTriggerLow);
            TextView textViewTriggerHigh = (TextView) view.findViewById(R.id.textViewTriggerHigh);
            TextView textViewAlpha = (TextView) view.findViewById(R.id.textViewAlpha);
            EnumIconView iconViewHighIsOccupied = (EnumIconView) view.findViewById(R.id.iconViewHighIsOccupied);
            EnumIconView iconViewCalibrationState = (EnumIconView) view.findViewById(R.id.iconViewCalibrationState);

            View expandingPanel = view.findViewById(R.id.expandingPanel);
            RadioGroup rgActivityMode = (RadioGroup) view.findViewById(R.id.radioGroupActivityMode);

            // Shown 1-based: index 0 reads as 1.
            index.setText(String.valueOf(item.index + 1));

            if (item.info != null) {
                location.setText(item.info.location.getLabel());
                stateIcon.setIcon(item.info.occupancy);
                if (item.info.activityMode == ActivityMode.Deactivated)
                    deactivated.setVisibility(View.VISIBLE);
                else
                    deactivated.setVisibility(View.GONE);
                type.setText(item.info.type.getLabel());
                value.setText(String.valueOf(item.info.value));

                // Only non-aggregate items can change mode while editable; otherwise every radio
                // button is disabled and none is preselected.
                if (editable && item.info.type != SeatType.Aggregate)
                    rgActivityMode.check(toRadioButtonId(item.info.activityMode));
                else {
                    for (int i = 0; i < rgActivityMode.getChildCount(); i++)
                        rgActivityMode.getChildAt(i).setEnabled(false);
                }
            }

            if (item.reading != null) {
                textViewTriggerLow.setText(String.valueOf(item.reading.triggerLow));
                textViewTriggerHigh.setText(String.valueOf(item.reading.triggerHigh));
                textViewAlpha.setText(String.valueOf(item.reading.alpha));
                iconViewHighIsOccupied.setIcon(item.reading.highIsOccupied ? OccupancyIconType.HighIsOccupied : OccupancyIconType.LowIsOccupied);
                iconViewCalibrationState.setIcon(item.reading.calibrationState);
            }

            Log.d(TAG, String.format("getView: %d, %d, %b, %b", seatId, item.index, item.info != null, item.reading != null));

            // Attached after check() above, so preselecting the current mode is not reported;
            // later changes reach onActivityModeChanged with the item's index.
            rgActivityMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    ActivityMode activityMode = toActivityMode(checkedId);
                    listener.onActivityModeChanged(seatId, item.index, activityMode);
                }
            });

            // Positions past the end of expanded, such as after resetData, render closed.
            if (position < expanded.size()) {
                if (expanded.get(position))
                    expandingPanel.setVisibility(View.VISIBLE);
                else
                    expandingPanel.setVisibility(View.GONE);
            } else {
                expandingPanel.setVisibility(View.GONE);
            }

            Button button = (Button) view.findViewById(R.id.button);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return view;
        }

        /**
         * UNKNOWN and any other mode give android.R.id.content, which is none of the three
         * buttons.
         */
        private int toRadioButtonId(ActivityMode activityMode) {
            switch (activityMode) {
                case Active:
                    return R.id.radioButtonActivityModeActive;
                case Deactivated:
                    return R.id.radioButtonActivityModeDeactivated;
                case Disabled:
                    return R.id.radioButtonActivityModeDisabled;
                case UNKNOWN:
                default:
                    return android.R.id.content;
            }
        }

        /**
         * Inverse of toRadioButtonId; any other id, including -1 when the group is cleared, gives
         * UNKNOWN.
         */
        private ActivityMode toActivityMode(int radioButtonId) {
            switch (radioButtonId) {
                case R.id.radioButtonActivityModeActive:
                    return ActivityMode.Active;
                case R.id.radioButtonActivityModeDeactivated:
                    return ActivityMode.Deactivated;
                case R.id.radioButtonActivityModeDisabled:
                    return ActivityMode.Disabled;
                default:
                    return ActivityMode.UNKNOWN;
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener; otherwise attaching fails with a
        // RuntimeException naming the interface.
        if (context instanceof SeatFragmentListener) {
            listener = (SeatFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + SeatFragmentListener.class);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Until the next attach, methods that reach the listener must not run.
        listener = null;
    }

    /**
     * Implemented by the host: supplies items and the aggregate snapshot by seat id. It receives
     * calibration requests (true for occupied), mode changes and clicks keyed by item index.
     */
    public interface SeatFragmentListener {
        List<SeatItem> getSeatItems(int seatId);
        SeatManager.SeatSnapshot getSeatSnapshot(int seatId);

        void onCalibrate(int seatId, boolean occupied);
        boolean isCalibrationAvailable();
        void onActivityModeChanged(int seatId, int index, ActivityMode activityMode);
        void onItemClick(int seatId, int index);
    }

}
