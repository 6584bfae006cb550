/*
 * Shows one catalog list at a time inside catalog_fragment_container, chosen from the classifier
 * spinner in the activity's layout. Each spinner selection builds a new list fragment for that
 * position and swaps it in as the only child. In night mode the spinner switches to its white item
 * layout and the ll layout gets the card foreground color. The activity title is set to the
 * classifiers string.
 */
package com.nortaria.worklog.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.Utils;

import java.util.ArrayList;

public class CatalogFragment extends Fragment {

    /**
     * Replaces whatever child is in catalog_fragment_container, so each selection discards the
     * previous list fragment. Any exception from building or committing the transaction is caught
     * and ignored, and the previous child then stays visible.
     */
    private void showFragment(Fragment f) {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); // open transition
            ft.replace(R.id.catalog_fragment_container, f);
            ft.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_catalogs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner and ll are looked up in the activity's view tree, not in this fragment's
        // view, so they must already exist in the activity layout when onActivityCreated runs.
        final Spinner spinner = (Spinner) getActivity().findViewById(R.id.classifier);
        // The order of these entries fixes the positions handled in onItemSelected, so adding or
        // reordering one means changing both places; for example, position 3 is time types and
        // opens TimeTypesFragment.
        ArrayList<String> combo = new ArrayList<>();
        combo.add(getString(R.string.shift_types));
        combo.add(getString(R.string.projects));
        combo.add(getString(R.string.items));
        combo.add(getString(R.string.time_types));
        combo.add(getString(R.string.m_units));
        combo.add(getString(R.string.employers));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
          ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal,
          combo
        );
        // In night mode the adapter is rebuilt with the white item layout, keeping the same
        // entries; otherwise the normal layout stays.
        if (Utils.isNightMode(getActivity()))
            adapter = new ArrayAdapter<>(
              ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext(), R.layout.nortaria_spinner_item_normal_white,
              combo
            );
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 to 5 leave the current child as it is.
                if (position == 0)
                    showFragment(new com.nortaria.worklog.shift_types.ShiftTypeListFragment());
                else if (position == 1)
                    showFragment(new com.nortaria.worklog.projects.ProjectListFragment());
                else if (position == 2)
                    showFragment(new com.nortaria.worklog.items.ItemListFragment());
                else if (position == 3)
                    showFragment(new com.nortaria.worklog.time_types.TimeTypesFragment());
                else if (position == 4)
                    showFragment(new com.nortaria.worklog.munits.MeasureUnitsFragment());
                else if (position == 5)
                    showFragment(new com.nortaria.worklog.employers.EmployerListFragment());
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Another interface callback
            }
        });
        LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.ll);
        if (Utils.isNightMode(getActivity()))
            ll.setBackgroundColor(Utils.getCardForegroundColor(getActivity()));

        Utils.setActivityTitle(getActivity(), getString(R.string.classifiers));
    }
}
