/*
 * Shows an employer report in a RecyclerView. Once the activity exists, the fragment attaches an
 * adapter and starts a loader with its own arguments. The loader picks one of three report
 * builders by the "kind" argument, and onLoadFinished wraps the returned rows in a title row and a
 * totals row before handing them to the adapter. The adapter field is shared by the callbacks and
 * is set in onActivityCreated just before initLoader, so loading never starts without it.
 * Resetting the loader clears the list.
 */
package com.nortaria.worklog.report;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.a.ListLoader;

import java.util.ArrayList;
import java.util.List;

public class ReportJobsFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<ReportRow>> {
	private ReportAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup containerView,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_jobs, containerView, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// When getActivity() is null the method returns before adapter is created, so adapter stays null.
		if (getActivity() == null) return;		
		
		// The RecyclerView is looked up in the activity's view hierarchy, not in this fragment's
		// inflated view; if it is not found, no adapter is attached and no loader is started.
		RecyclerView rv = (RecyclerView) getActivity().findViewById(R.id.rv);
		if (rv == null) return;
		
		rv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
		adapter = new ReportAdapter();
		rv.setAdapter(adapter);
		
		// Loader id 0 with the fragment's arguments; these arguments reach onCreateLoader and
		// become the JobsLoader's args, which fetchData reads.
		getLoaderManager().initLoader(0, getArguments(), this);
	}
	
	/**
	 * Runs one of three report queries, chosen by the integer under "kind" in the bundle it was
	 * built with.
	 */
	public static class JobsLoader extends ListLoader<List<ReportRow>> {
		Bundle args;
		
		public JobsLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}
		
		@Override
		protected List<ReportRow> fetchData() {
			List<ReportRow> result;
			
			// Bundle.getInt returns 0 for a missing key, so a bundle without "kind" yields the
			// projects report; kind 1 gives the shifts report and any other value the jobs report.
			if (args.getInt("kind") == 0)
				result = new EmployerProjectsReport().loadRecords(args);
			else if (args.getInt("kind") == 1)
				result = new EmployerShiftsReport().loadRecords(args);
			else 
				result = new EmployerJobsReport().loadRecords(args);
			
			return result;
		}
	}
	
	@Override
	public Loader<List<ReportRow>> onCreateLoader(int id, Bundle args) {
		return new JobsLoader(this.getActivity(), args);
	}
	
	@Override
	public void onLoadFinished(Loader<List<ReportRow>> loader, List<ReportRow> items) {
		List<ReportRow> rows = new ArrayList<ReportRow>();
		
		// row type 4 is the title row, 5 the totals row
		ReportRow titleRow = new ReportRow("title", 0L, 0L, ReportAdapter.TYPE_TITLE, 0, false, 0.0F, "");
		rows.add(titleRow);		
		
		adapter.setHeaderArgs(getArguments());
		
		long sumDuration = 0, sumAmount = 0;
		
		// The totals row is added second, right after the title and above every data row, and its
		// reference is kept so its amount and duration can be filled in once the loop has summed
		// them.
		ReportRow totalRow = new ReportRow("totals", 0L, 0L, ReportAdapter.TYPE_TOTALS, 0, false, 0.0F, "");
		rows.add(totalRow);
		
		// A null result from the loader still produces the title and totals rows, with both totals
		// at zero.
		if (items != null) {
			for(ReportRow row : items) {
				rows.add(row);
				
				// only rows of type 2 are summed into the totals row
				if (row.getType() == 2) {
					sumAmount += row.getAmount();
					sumDuration += row.getDuration();
				}				
			}
		}
		
		totalRow.setAmount(sumAmount);
		totalRow.setDuration(sumDuration);
		
		if (adapter != null)
			adapter.setItems(rows);

	}
	
	@Override
	public void onLoaderReset(Loader<List<ReportRow>> loader) {
		// Setting an empty list drops the adapter's rows when the loader's data goes away.
		if (adapter != null)
			adapter.setItems(new ArrayList<ReportRow>());
	}
}
