/*
 * Shows a list of related apps in a RecyclerView. The list holds one entry built from string
 * resources, which is handed to AppsAdapter for display and click handling. The up arrow finishes
 * the activity.
 */
package com.nortaria.worklog.nortaria.apps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.nortaria.worklog.R;

import java.util.LinkedList;

public class AppsActivity extends AppCompatActivity {
    private LinkedList<AppInfo> appList;
    private AppsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.apps));
        RecyclerView itemsView = (RecyclerView) findViewById(R.id.rv);
        itemsView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new AppsAdapter(this);
        itemsView.setAdapter(adapter);
        appList = new LinkedList<>();
        // The description joins a name string, a blank line and the same web address that is
        // passed as the link, and the final true makes the adapter open the link directly rather
        // than as a store id.
        AppInfo app1 = new AppInfo(getString(R.string.app_green_timesheet), getString(R.string.app_gt_name) + "\n\n" + "https://other-app.example", "app_green_timesheet", "https://other-app.example", true);
        appList.add(app1);

        // Until this call the adapter reports zero items, because its list is null.
        adapter.setApps(appList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
