/*
 * A dialog-styled picker that handles only type 0. It shows the employer list with both "pick" and
 * "pick_dialog" set, and returns the chosen employer's id and name in a RESULT_OK intent. Any
 * other fragment_type shows no fragment, and a pick then returns only the id.
 */
package com.nortaria.worklog.pick_item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.worklog.R;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.employers.EmployerListFragment;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;

public class PickDialog extends AppCompatActivity implements ItemPickListener {

	/**
	 * Same replace-and-log logic as PickActivity, but it targets fragment_container in
	 * activity_pick_dialog, so that layout must define the id.
	 */
	private void insertFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            Utils.logError("PickDialog.insertFragment", e);
        }
	}

	@Override
	public void onItemPicked(int type, long id, NamedEntity namedEntity) {
		Intent intent = new Intent();
		// Set before the switch, so the id is returned whatever the type or entity.
		intent.putExtra("id", id);

		int fragT = 0;
		if (getIntent() != null) {
			fragT = getIntent().getIntExtra("fragment_type", 0);
		}
		
		switch (fragT) {
			case 0:
                Employer employer = (Employer)namedEntity;
                // A null entity leaves out "name", yet the result is still RESULT_OK.
                if (employer != null) {
    				intent.putExtra("name", employer.getName());
                }
				break;
		}

		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_dialog);
		
		int fragT = 0;

		if (getIntent() != null) {
			fragT = getIntent().getIntExtra("fragment_type", 0);
		}

		Bundle args = new Bundle();
		args.putBoolean("pick", true);
		// Sent together with "pick", the only flag PickActivity sends, so the fragment receives
		// both.
		args.putBoolean("pick_dialog", true);
		
		switch(fragT) {
            case 0:
                EmployerListFragment employersFragment = new EmployerListFragment();
                employersFragment.setArguments(args);

                insertFragment(employersFragment);
                break;
        }
    }
}
