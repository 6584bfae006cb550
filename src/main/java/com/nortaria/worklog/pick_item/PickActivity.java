/*
 * An activity that hosts one list fragment in pick mode and hands the chosen entry back to its
 * caller. The "fragment_type" extra picks the list: 0 employers, 1 time types, 2 shift types, 3
 * projects, 4 items, 5 job templates. Every fragment gets a "pick" argument. The chosen entry
 * arrives through onItemPicked, which packs the id and type-specific fields into a result intent,
 * sets RESULT_OK and finishes. Both methods read fragment_type the same way, so callers must use
 * these codes, and an unknown code shows no fragment.
 */
package com.nortaria.worklog.pick_item;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nortaria.worklog.R;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.employers.EmployerListFragment;
import com.nortaria.worklog.items.Item;
import com.nortaria.worklog.items.ItemListFragment;
import com.nortaria.worklog.job_templates.JobTemplate;
import com.nortaria.worklog.job_templates.JobTemplateFragment;
import com.nortaria.worklog.nortaria.ItemPickListener;
import com.nortaria.worklog.nortaria.NamedEntity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.projects.Project;
import com.nortaria.worklog.projects.ProjectListFragment;
import com.nortaria.worklog.shift_types.ShiftType;
import com.nortaria.worklog.shift_types.ShiftTypeListFragment;
import com.nortaria.worklog.time_types.TimeType;
import com.nortaria.worklog.time_types.TimeTypesFragment;

public class PickActivity extends AppCompatActivity implements ItemPickListener {

	/**
	 * Replaces whatever is in fragment_container, using an open transition. Exceptions, such as
	 * committing after state has been saved, are logged instead of thrown.
	 */
	private void insertFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        } catch (Exception e) {
            Utils.logError("PickActivity.insertFragment", e);
        }
	}

	@Override
	public void onItemPicked(int type, long id, NamedEntity namedEntity) {
		// This intent's extras are the result. "id" is written first, so every case returns it,
		// even when the entity is null.
		Intent intent = new Intent();
		
		intent.putExtra("id", id);

		int fragT = 0;
		// The type parameter is ignored. The case comes from the launching intent, so it always
		// matches the fragment chosen in onCreate.
		if (getIntent() != null) {
			fragT = getIntent().getIntExtra("fragment_type", 0);
		}
		
		switch (fragT) {
			case 0:
                // Casting null succeeds, so a null entity only skips the extras. An entity of
                // another class would throw ClassCastException.
                Employer employer = (Employer)namedEntity;
                if (employer != null) {
    				intent.putExtra("name", employer.getName());
                    intent.putExtra("trackBreaks", employer.getTrackBreaks());
                    intent.putExtra("trackOTHours", employer.getTrackOTHours());
                    intent.putExtra("trackAmount", employer.getTrackAmount());
                    intent.putExtra("path", employer.getPhotoUri().getPath());
                }
				break;
			case 1:
                TimeType tt = (TimeType)namedEntity;
                if (tt != null) {
    				intent.putExtra("name", tt.getName());
                }
				break;
			case 2:
                ShiftType st = (ShiftType)namedEntity;
                if (st != null) {
                    intent.putExtra("name", st.getName());
                    intent.putExtra("startTime", st.getStartTime());
                    intent.putExtra("duration", st.getDuration());
                    intent.putExtra("breaks", st.getBreaks());
                }
				break;
			case 3:
				Project prj = (Project)namedEntity;
                if (prj != null) {
    				intent.putExtra("name", prj.getName());
                }
				break;
			case 4:
				Item item = (Item)namedEntity;
                if (item != null) {
    				intent.putExtra("name", item.getName());
                    // Items use the keys "sDuration" and "sPcwork". The unit id and code are added
                    // only when the item has a unit, so the caller must handle their absence.
                    intent.putExtra("sDuration", item.getDuration());
                    intent.putExtra("sPcwork", item.getPcWork());
                    if (item.getUnit() != null) {
                        intent.putExtra("mUnitId", item.getUnit().getId());
                        intent.putExtra("mUnitCode", item.getUnit().getCode());
                    }
                }
				break;
			case 5:
				JobTemplate template = (JobTemplate)namedEntity;

                if (template != null) {
                    // A template returns ids and names for its employer, shift type and project,
                    // so the caller can fill a job in one step. Shift and project names are added
                    // only when those objects are loaded.
                    intent.putExtra("employerId", template.getEmployerId());
                    intent.putExtra("employerName", template.getEmployerName());
                    intent.putExtra("shiftTypeId", template.getShiftTypeId());

                    if (template.getShiftType() != null) {
                        intent.putExtra("shiftTypeName", template.getShiftType().getName());
                        intent.putExtra("startTime", template.getShiftType().getStartTime());
                        intent.putExtra("shiftTypeDuration", template.getShiftType().getDuration());
                    }
                    if (template.getProject() != null) {
                        intent.putExtra("projectName", template.getProject().getName());
                    }
                    intent.putExtra("projectId", template.getProjectId());
                    intent.putExtra("comment", template.getComment());
                    // Overwrites the "id" put at the top with the template's own id.
                    intent.putExtra("id", template.getId());

                    // The display name joins the shift type name and project name with ", ".
                    // "Early" and "Depot" give "Early, Depot", either one alone gives just that
                    // name, and neither gives "".
                    String name = "";
                    if (template.getShiftType() != null) {
                        name = template.getShiftType().getName();
                    }
                    if (template.getProject() != null) {
                        if (!name.isEmpty()) {
                            name += ", ";
                        }
                        name += template.getProject().getName();
                    }
                    intent.putExtra("name", name);
                }
				break;
		}

		// RESULT_OK is sent even when no entity fields were added.
		setResult(Activity.RESULT_OK, intent);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		// Defaults to 0, so a launch without the extra shows the employer list.
		int fragT = 0;
		if (getIntent() != null) {
			fragT = getIntent().getIntExtra("fragment_type", 0);
		}

		Bundle args = new Bundle();
		args.putBoolean("pick", true);
		
		switch(fragT) {
            case 0:
                EmployerListFragment employersFragment = new EmployerListFragment();
                employersFragment.setArguments(args);

                insertFragment(employersFragment);
                break;
            case 1:
                TimeTypesFragment timeTypesFragment = new TimeTypesFragment();
                timeTypesFragment.setArguments(args);

                insertFragment(timeTypesFragment);
                break;
            case 2:
                ShiftTypeListFragment shiftTypesFragment = new ShiftTypeListFragment();
                shiftTypesFragment.setArguments(args);

                insertFragment(shiftTypesFragment);
                break;
            case 3:
                ProjectListFragment projectsFragment = new ProjectListFragment();
                // Projects and items receive the caller's "employerName" under the argument key
                // "name".
                args.putString("name", getIntent().getStringExtra("employerName"));
                projectsFragment.setArguments(args);

                insertFragment(projectsFragment);
                break;
            case 4:
                ItemListFragment itemsFragment = new ItemListFragment();
                args.putString("name", getIntent().getStringExtra("employerName"));
                itemsFragment.setArguments(args);

                insertFragment(itemsFragment);
                break;
            case 5:
                JobTemplateFragment jobTemplateFragment = new JobTemplateFragment();
                // Missing long extras arrive as 0 rather than being left out.
                args.putLong("employerId", getIntent().getLongExtra("employerId", 0));
                args.putString("employerName", getIntent().getStringExtra("employerName"));
                args.putLong("startDate", getIntent().getLongExtra("startDate", 0));
                args.putLong("endDate", getIntent().getLongExtra("endDate", 0));
                jobTemplateFragment.setArguments(args);

                insertFragment(jobTemplateFragment);
                break;
		}

    }
}
