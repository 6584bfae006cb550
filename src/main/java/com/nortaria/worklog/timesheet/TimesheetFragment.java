/*
 * Loads a timesheet for one period, shows it as an on-screen calendar grid with per-type totals,
 * and renders the same data into a multi-page PDF that can be shared or opened. onActivityCreated
 * computes the period bounds into the arguments bundle and starts a chain of background loads:
 * cells, then job totals, then extra entries, then overall totals. Each load stores its result in
 * a field before starting the next, so the fields are complete by the time TotalsLoadTask calls
 * refreshTables. refreshTables fills the grid and totals, then posts buildPdf to the main thread,
 * which writes pdfFile. PdfExportTask later shares or opens that file, depending on exportMode.
 */
package com.nortaria.worklog.timesheet;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.nortaria.TableBuilder;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Every view id looked up below is read from the hosting activity, so that activity's layout must
 * contain the grid, totals rows and the R.id.pdf container with its title, logo and table views.
 */
public class TimesheetFragment extends Fragment {

	/**
	 * Keyed by the start-of-day millis of each date, as looked up through Utils.startOfDay; null
	 * until CellsLoadTask has finished.
	 */
	private LongSparseArray<TimesheetRecord> cells;
	/**
	 * The fragment's arguments. onActivityCreated writes _startDate and _endDate into this same
	 * bundle, and every query and both renderers read those keys from it.
	 */
	private Bundle args;
	/**
	 * Per-time-type job totals. Both renderers read getId as the duration given to formatDuration
	 * and getDate as the day count.
	 */
	private List<DocRecord> entries;
	/**
	 * Per-time-type document counts. Both renderers show getId as a number of days.
	 */
	private List<DocRecord> extraEntries;
	/**
	 * Overall totals, read by the keys duration, days, breaks and overUnderTime; null until
	 * TotalsLoadTask finishes.
	 */
	private Bundle totals;
	/**
	 * Set only by buildPdf. It is null until a PDF is written, and again after a failed build or write.
	 */
	private File pdfFile;
	/**
	 * 1 makes PdfExportTask share the file (set by the floating button); 2 makes it open the file
	 * (set by startExport). The task reads whichever value was set last.
	 */
	private int exportMode = 1;

	// builds one day cell of the PDF timesheet table
	private RelativeLayout createBoxLayout(String title, String subtitle, String value, String date, int width, int titleSizeSP,
										   Typeface font, int lineWidth, int alignment /* Gravity.START or Gravity.END */,
										   int backColor, boolean addRightDelimiter, boolean addBottomDelimiter) {
		// Builds a framed cell: lines on the top and left always, on the right and bottom only on
		// request. Next to it sit a title, a subtitle and a value stacked vertically, and a date
		// at the top end.
		RelativeLayout box = new RelativeLayout(getActivity());
		// lineWidth is in dp; addDayRow passes 1, so every frame line is 1 dp thick.
		int lineWidthPx = Utils.dpToPx(lineWidth);
		// Width is fixed in dp so all seven cells of a week line up; height follows the row that
		// holds the box.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				Utils.dpToPx(width),
				RelativeLayout.LayoutParams.MATCH_PARENT);
		box.setLayoutParams(relativeParams);
		box.setBackgroundColor(backColor);

		// top frame
		View topLine = new View(getActivity());
		RelativeLayout.LayoutParams vpar;
   		vpar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineWidthPx);
   		vpar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topLine.setLayoutParams(vpar);
		topLine.setBackgroundColor(Color.DKGRAY);
		// Each box draws its own top and left edges, so adjacent boxes share those lines. Only the
		// last box of a row needs a right edge to close the frame.
		box.addView(topLine);

		if (addBottomDelimiter) {
			// bottom
			View bottomLine = new View(getActivity());
			vpar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, lineWidthPx);
			vpar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLine.setLayoutParams(vpar);
			bottomLine.setBackgroundColor(Color.DKGRAY);
			box.addView(bottomLine);
		}

		if (addRightDelimiter) {
			// right frame (delimiter)
			View rightLine = new View(getActivity());
			vpar = new RelativeLayout.LayoutParams(lineWidthPx, RelativeLayout.LayoutParams.MATCH_PARENT);
			vpar.addRule(RelativeLayout.ALIGN_PARENT_END);
			rightLine.setLayoutParams(vpar);
			rightLine.setBackgroundColor(Color.DKGRAY);
			box.addView(rightLine);
		}

		// left frame
		View leftLine = new View(getActivity());
		vpar = new RelativeLayout.LayoutParams(lineWidthPx, RelativeLayout.LayoutParams.MATCH_PARENT);
		vpar.addRule(RelativeLayout.ALIGN_PARENT_START);
		leftLine.setLayoutParams(vpar);
		leftLine.setBackgroundColor(Color.DKGRAY);
		box.addView(leftLine);

		// title (logo)
		RelativeLayout.LayoutParams tvpar;
		// The text spans the full box width; the 8 dp side margins keep it clear of the frame
		// lines.
		tvpar = new RelativeLayout.LayoutParams(Utils.dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvpar.setMargins(Utils.dpToPx(8), Utils.dpToPx(16), Utils.dpToPx(8), 0);
		TextView t = new TextView(getActivity());
		// The id lets the subtitle be placed BELOW this view. RelativeLayout resolves such rules
		// among its own children, so every box reusing the same ids causes no clash.
		t.setId(R.id.logo_text);
		t.setText(title);
		t.setLayoutParams(tvpar);
		t.setTextSize(titleSizeSP);
		t.setTextColor(Color.BLACK);
		t.setTypeface(font);
		t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t.setMarqueeRepeatLimit(-1);
		// Only Gravity.END changes alignment; any other value leaves the TextView's default start
		// alignment.
		if (alignment == Gravity.END)
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
		box.addView(t);

		// date, time
		tvpar = new RelativeLayout.LayoutParams(Utils.dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvpar.setMargins(Utils.dpToPx(8), 0, Utils.dpToPx(8), 0);
		// Chains the subtitle under the title, and at 153 the value under the subtitle, so the
		// three texts stack in this order.
		tvpar.addRule(RelativeLayout.BELOW, R.id.logo_text);
		t = new TextView(getActivity());
		t.setId(R.id.date_time);
		t.setText(subtitle);
		t.setLayoutParams(tvpar);
		t.setTextSize(14);
		t.setTextColor(Color.BLACK);
		t.setTypeface(font);
		t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t.setMarqueeRepeatLimit(-1);
		if (alignment == Gravity.END)
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
		box.addView(t);

		// comment
		tvpar = new RelativeLayout.LayoutParams(Utils.dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvpar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tvpar.setMargins(Utils.dpToPx(8), 0, Utils.dpToPx(8), 0);
		tvpar.addRule(RelativeLayout.BELOW, R.id.date_time);
		t = new TextView(getActivity());
		t.setText(value);
		t.setLayoutParams(tvpar);
		t.setTextSize(14);
		t.setTypeface(font);
		t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		t.setMarqueeRepeatLimit(-1);
		if (alignment == Gravity.END)
			t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.END);
		box.addView(t);

		// date
		tvpar = new RelativeLayout.LayoutParams(Utils.dpToPx(width), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The date has no vertical rule, so it sits at the box's top edge at the end side, above
		// the title's 16 dp top margin.
		tvpar.addRule(RelativeLayout.ALIGN_PARENT_END);
		tvpar.setMargins(0, 0, Utils.dpToPx(8), 0);
		t = new TextView(getActivity());
		t.setText(date);
		t.setLayoutParams(tvpar);
		t.setTextSize(12);
		t.setTypeface(font);
		t.setGravity(Gravity.END);
		box.addView(t);

		return box;
	}

	// adds a day cell to the current row; the row is attached to the table when newRow is set
	private void addDayRow(String title,  String subtitle, String value, String date, int width, int alignment, int backColor, boolean newRow, TableBuilder tbl) {
		// Cells are appended to the builder's current row until the seventh one closes it.
		LinearLayout linear = tbl.getCurrentRow();

		// Title size 16 sp, default typeface and 1 dp lines. The right edge is drawn only on the
		// row-closing cell (newRow), and no cell gets a bottom edge.
		View cell = createBoxLayout(title, subtitle, value, date, width, 16, Typeface.DEFAULT, 1, alignment, backColor, newRow, false);
		linear.addView(cell);
		// if newRow - add the collected row to the parent container
		if (newRow) {
			// A row is added to the container only once, when its last cell is placed, so a
			// half-filled row is never attached.
			tbl.getContainer().addView(linear);
		}
	}

	/**
	 * Fills the views under R.id.pdf (title, employer, employee, logo, day table, totals table,
	 * signature), measures and draws them onto PdfDocument pages, and writes the result to
	 * pdfFile. Also hides the progress indicator.
	 */
	private void buildPdf() {
		// With no activity attached nothing runs and pdfFile keeps its previous value.
		if (getActivity() != null) {
			View pdfContainer = getActivity().findViewById(R.id.pdf);
			// Fixed page size in pixels: width 3650 and height Math.round(3650 × 1.707) = 6231.
			int pageWidth = 3650;
			int pageHeight = Math.round(pageWidth * 1.707f);
			PdfDocument document = new PdfDocument();
			int pageNum = 1;
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNum).create();
			PdfDocument.Page page = document.startPage(pageInfo);
			Canvas canvas = page.getCanvas();
			Paint paint = new Paint();
			paint.setTextSize(40);
			// Page number at the top right: 60 dp from the right edge, baseline 50 dp down, at 40
			// px text size.
			canvas.drawText(Integer.toString(pageNum), pageWidth-Utils.dpToPx(60), Utils.dpToPx(50), paint);

			TextView titleTv = getActivity().findViewById(R.id.title);
			TextView employerTv = getActivity().findViewById(R.id.employer);
			TextView employeeTv = getActivity().findViewById(R.id.employee);
			ImageView logoIv = getActivity().findViewById(R.id.logo);
			RelativeLayout titleRl = getActivity().findViewById(R.id.title_rl);

			// period/type of report
			String title = getString(R.string.timesheet_of) + " " + Utils.getPeriodLabel(getActivity(), args);
			titleTv.setText(title);

			// employer name, if any
			String employer = args.getString("employerName");
			employerTv.setVisibility(View.GONE);
			if ((employer != null) && (!employer.trim().isEmpty())) {
				employerTv.setText(employer);
				employerTv.setVisibility(View.VISIBLE);
			}

			// fio
			String fio = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("pref_FIO", "");
			employeeTv.setVisibility(View.GONE);
			if ((fio != null) && (!fio.trim().isEmpty())) {
				employeeTv.setText(fio);
				employeeTv.setVisibility(View.VISIBLE);
			}

			// logo
			logoIv.setVisibility(View.GONE);
			// A blank path leaves uri as Uri.EMPTY, and the checks compare against that constant
			// to skip the logo.
			String path = args.getString("path", "");
			Uri uri = Uri.EMPTY;
			if (!path.trim().isEmpty())
				uri = Uri.parse(path);
			if ((uri != null) && (uri != Uri.EMPTY)) {
				// The logo is loaded at 70 × 70 dp and drawn straight onto the page canvas in the
				// square from 48 dp to 118 dp. The ImageView is only made visible here.
				Bitmap bitmap = Utils.loadScaledBitmap(uri, Utils.dpToPx(70), Utils.dpToPx(70));
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, null, new Rect(Utils.dpToPx(48), Utils.dpToPx(48), Utils.dpToPx(48 + 70), Utils.dpToPx(48 + 70)), null);
					logoIv.setVisibility(View.VISIBLE);
				}
			}

			TableBuilder tbl = new TableBuilder(getActivity(), R.id.pdf_table);
			int primaryColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);
			// A translucent tint of the primary color: alpha 30 of 255 with the primary's red,
			// green and blue.
			int headerColor = Color.argb(30, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
			long start = args.getLong("_startDate");
			long end = args.getLong("_endDate");
			// The grid covers whole weeks: minDate is the start of the week holding the period
			// start, and maxDate is the end of the week holding the period end.
			long minDate = Utils.startOfWeek(start);
			long maxDate = Utils.endOfWeek(end);
			Calendar startDate = Calendar.getInstance();
			startDate.setTimeInMillis(start);
			Calendar endDate = Calendar.getInstance();
			endDate.setTimeInMillis(end);
			// create header row
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(minDate);
			// Seven header cells, one per weekday from minDate, each 160 wide; only the seventh
			// call passes true.
			for (int i=1; i<8; i++) {
				tbl.addHeaderCell(Utils.formatDayOfWeek(day.getTimeInMillis()), 160, Gravity.CENTER_HORIZONTAL, headerColor, i == 7);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}

			// Collects each distinct time type found in entries and extraEntries; contains relies
			// on equals to skip duplicates.
			List<Object> timeTypes = new ArrayList<>();
			// Any exception while filling the tables is logged and ends the build without writing
			// a file, so neither an incomplete nor an earlier PDF is shared or opened.
			try {
				// Row height is treated as dp, since 273 and 301 convert it with dpToPx when
				// estimating page fill.
				tbl.setRowHeight(110);
				day.setTimeInMillis(minDate);
				Calendar calDateTo = GregorianCalendar.getInstance();
				calDateTo.setTimeInMillis(maxDate);
				// Running estimate in pixels of the page's used height: the first row plus 140 dp
				// reserved for the heading area above the table.
				int currentDpiHeight = Utils.dpToPx(tbl.rowHeight) + Utils.dpToPx(140);
				int currentPage = 1;
				int i = 0;
				tbl.newRow();
				// i counts the cells of the current week. The first pass raises it from 0 to 1;
				// the seventh cell has i == 7 and closes the row. On the eighth pass i == 7 starts
				// a new row and resets i to 1.
				do {
					if (i == 7) {
						// The page is flushed only when the estimate passes the page height minus
						// a 50 dp bottom margin, i.e. beyond 6231 px minus dpToPx(50).
						if (currentDpiHeight > pageHeight - Utils.dpToPx(50)) {
							// draw the filled page and start a new one
							pdfContainer.measure(pageWidth, pageHeight);
							pdfContainer.layout(0, 0, pageWidth, pageHeight);
							pdfContainer.draw(canvas);
							document.finishPage(page);
							// Page numbers in PageInfo follow currentPage, which is bumped at 297
							// to match the number drawn at 299.
							pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, currentPage + 1).create();
							page = document.startPage(pageInfo);
							canvas = page.getCanvas();
							// The logo is redrawn on each new page in the same spot as on the
							// first.
							if ((uri != null) && (uri != Uri.EMPTY)) {
								Bitmap bitmap = Utils.loadScaledBitmap(uri, Utils.dpToPx(70), Utils.dpToPx(70));
								if (bitmap != null) {
									canvas.drawBitmap(bitmap, null, new Rect(Utils.dpToPx(48), Utils.dpToPx(48), Utils.dpToPx(48 + 70), Utils.dpToPx(48 + 70)), null);
									logoIv.setVisibility(View.VISIBLE);
								}
							}

							// A new page starts with just the heading allowance; the row about to
							// begin is added at 301.
							currentDpiHeight = Utils.dpToPx(140);
							currentPage++;
							// The builder is cleared before the new page's rows are added.
							tbl.clear();
							canvas.drawText(Integer.toString(currentPage), pageWidth-Utils.dpToPx(60), Utils.dpToPx(50), paint);
						}
						currentDpiHeight += Utils.dpToPx(tbl.rowHeight);
						tbl.newRow();
						// 1, not 0, because the cell added later in this pass is the new row's
						// first.
						i = 1;
					} else {
						i++;
					}
					// day number
					String text = Integer.toString(day.get(Calendar.DAY_OF_MONTH));
					// The leading space pads the day number inside the cell's date text.
					text = " " + text;
					String upText = "";
					String middleText = "";
					String downText = "";
					int backColor = Color.WHITE;
					// Days with no record keep empty texts and a white background unless 327 greys
					// them.
					TimesheetRecord sh = cells.get(Utils.startOfDay(day.getTimeInMillis()));
					if (sh != null) {
						// Without a shift type the cell shows only the time type code and comment.
						// With one, it adds the formatted duration after the code and puts the
						// project name in the middle line.
						if (sh.getShiftType() == null) {
							upText = sh.getTimeType().getCode();
							downText = sh.getComment().trim();
						} else {
							upText = sh.getTimeType().getCode() + " " + Utils.formatDuration(sh.getDuration());
							middleText = sh.getProject().getName().trim();
							downText = sh.getComment().trim();
						}
						if (sh.getTimeType() != null)
							backColor = sh.getTimeType().getColor();
					}
					// Padding days outside the real period are always grey, overriding any
					// time-type color.
					if ((day.before(startDate)) || (day.after(endDate)))
						backColor = Color.LTGRAY;
					// Cell width 160 matches the header cells, so seven cells equal the 1120 wide
					// bar added at 372.
					addDayRow(upText, middleText, downText, text, 160, Gravity.START, backColor, i == 7, tbl);
					day.add(Calendar.DAY_OF_MONTH, 1);
				} while (day.before(calDateTo));

				TableBuilder totalTable = new TableBuilder(getActivity(), R.id.pdf_total_table);
				if (totals != null) {
					long duration = totals.getLong("duration");
					// The overall job row appears only when the total duration is positive; a zero
					// or missing duration adds nothing.
					if (duration > 0) {
						totalTable.newRow();
						totalTable.addRowCell(getString(R.string.job), 210, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell(Utils.formatDuration(duration), 90, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell(Long.toString(totals.getLong("days")) + getString(R.string.day), 90, Gravity.START, Color.WHITE, true);
					}
				}
				if (entries != null)
				for (DocRecord record : this.entries) {
					if (record.getTimeType() != null) {
						// getId is read as the duration and getDate, at 351, as the day count for
						// this time type.
						long duration = record.getId();
						totalTable.newRow();
						String label = "(" + record.getTimeType().getCode() + ") " + record.getTimeType().getName();
						totalTable.addRowCell(label, 210, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell(Utils.formatDuration(duration), 90, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell(Long.toString(record.getDate()) + getString(R.string.day), 90, Gravity.START, Color.WHITE, true);
						if ((timeTypes != null) && (!timeTypes.contains(record.getTimeType())))
							timeTypes.add(record.getTimeType());
					}
				}
				if (extraEntries != null)
				for (DocRecord record : this.extraEntries) {
					if (record.getTimeType() != null) {
						// For extra entries getId is the day count, so the duration column is left
						// blank at 363.
						long duration = record.getId();
						totalTable.newRow();
						String label = "(" + record.getTimeType().getCode() + ") " + record.getTimeType().getName();
						totalTable.addRowCell(label, 210, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell("", 90, Gravity.START, Color.WHITE, false);
						totalTable.addRowCell(Long.toString(duration) + getString(R.string.day), 90, Gravity.START, Color.WHITE, true);
						if ((timeTypes != null) && (!timeTypes.contains(record.getTimeType())))
							timeTypes.add(record.getTimeType());
					}
				}
				// 390 is the sum of the three column widths 210 + 90 + 90.
				totalTable.addBar(390, 1);
				tbl.setRowHeight(20);

				// 1120 is seven day cells of 160 each.
				tbl.addBar(1120, 1);
			} catch (Exception ex) {
				Utils.logError("TimesheetFragment.buildPdf", ex);
				document.finishPage(page);
				document.close();
				pdfFile = null;
				getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
				return;
			}

			TextView signature = getActivity().findViewById(R.id.signature);
			signature.setText(App.getInstance().getString(R.string.powered_by) + " "
					                  + App.getInstance().getString(R.string.app_name) + " - "
					                  + App.getInstance().getString(R.string.app_description));

			// The last page, or the only one, is rendered after all rows and totals have been
			// added.
			pdfContainer.measure(pageWidth, pageHeight);
			pdfContainer.layout(0, 0, pageWidth, pageHeight);
			pdfContainer.draw(canvas);

			document.finishPage(page);

			// The file name comes from a string resource, so each build writes to the same file in
			// app-private storage, replacing the previous one.
			String fileTitle = getString(R.string.timesheet).trim() + ".pdf";
			pdfFile = new File(App.getInstance().getFilesDir(), fileTitle);
			if (pdfFile.exists()) {
				pdfFile.delete();
			}
			// try-with-resources closes the stream after writeTo even when it throws; a failed
			// write clears pdfFile.
			try (FileOutputStream out = new FileOutputStream(pdfFile)) {
				document.writeTo(out);
			} catch (IOException ex) {
				Utils.logError("TimesheetFragment.asyncDoPreview", ex);
				pdfFile = null;
			}
			// The document is closed only after writing, because writeTo needs its pages.
			document.close();
			getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_timesheet, container, false);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 100, used by both export paths, is handled.
		switch (requestCode) {
			case 100: {
				// Runs the export with the exportMode already set by whichever path asked for the
				// permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					new PdfExportTask().execute();
				} else {
					Utils.showSimpleDialog(getActivity(), "", getString(R.string.message_permissionExternal));
				}
			}
		}
	}

	/**
	 * Shows the result tables, rebuilds the weekday grid from cells and the totals from entries,
	 * extraEntries and totals, then schedules buildPdf. Each table is emptied before it is filled,
	 * so repeated calls do not stack rows.
	 */
	public void refreshTables() {
		if (getActivity() != null) {
			TableLayout typeTable;

			TableLayout mainTable = getActivity().findViewById(R.id.tl_timesheet);
			if (mainTable != null)
				mainTable.setVisibility(View.VISIBLE);
			TableLayout typeTable1 = getActivity().findViewById(R.id.tl_time_types_timesheet);
			if (typeTable1 != null)
				typeTable1.setVisibility(View.VISIBLE);
			TableLayout breakTable = getActivity().findViewById(R.id.tl_timesheet_breaks);
			if (breakTable != null)
				breakTable.setVisibility(View.VISIBLE);
			TableLayout otherTable = getActivity().findViewById(R.id.tl_other);
			if (otherTable != null)
				otherTable.setVisibility(View.VISIBLE);

			TableLayout tableTl = getActivity().findViewById(R.id.dow_title);
			if (tableTl != null) {
				// With cells null the grid keeps its old content, but the totals below are still
				// rebuilt.
				if (cells != null) {
					tableTl.removeAllViews();

					// header row with the 7 weekday names
					TableRow tableRow = new TableRow(getActivity());
					tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

					long start = args.getLong("_startDate");
					long end = args.getLong("_endDate");
					long minDate = Utils.startOfWeek(start);
					long maxDate = Utils.endOfWeek(end);
					Calendar startDate = Calendar.getInstance();
					startDate.setTimeInMillis(start);
					Calendar endDate = Calendar.getInstance();
					endDate.setTimeInMillis(end);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(minDate);
					for (int i = 0; i < 7; i++) {
						TextView tv = new TextView(getActivity());
						tv.setText(Utils.formatDayOfWeek(cal.getTimeInMillis()));
						TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, Utils.dpToPx(10), 0, Utils.dpToPx(6));
						tv.setLayoutParams(params);
						tv.setTextColor(Utils.getThemeTextColor(getActivity()));
						tv.setTextSize(12);
						tv.setGravity(Gravity.CENTER);
						// Zero width with weight 1 gives all seven columns equal shares of the row
						// width.
						tableRow.addView(tv, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}
					tableTl.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

					cal.setTimeInMillis(minDate);
					Calendar calDateTo = GregorianCalendar.getInstance();
					calDateTo.setTimeInMillis(maxDate);

					tableRow = new TableRow(getActivity());

					do {
						// get row cell
						View view = LayoutInflater.from(getActivity()).inflate(R.layout.timesheet_cell, null);

						// show day of month
						TextView tvDate = view.findViewById(R.id.date);
						tvDate.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));

						// days outside the period are greyed out
						RelativeLayout cell = view.findViewById(R.id.cell);
						FrameLayout back = view.findViewById(R.id.back);
						// Days outside the real period are grey with a muted date color; days
						// inside use the card color and, in night mode, the theme text color.
						if ((cal.before(startDate)) || (cal.after(endDate))) {
							back.setBackgroundColor(Color.LTGRAY);
							tvDate.setTextColor(ResourcesCompat.getColor(getActivity().getResources(), R.color.colorSemiBack, null));
						} else {
							back.setBackgroundColor(Utils.getCardForegroundColor(getActivity()));
							if (Utils.isNightMode(getActivity())) {
								tvDate.setTextColor(Utils.getThemeTextColor(getActivity()));
							}
						}

						TextView tvDuration;
						TextView tvProject = view.findViewById(R.id.project);
						tvProject.setVisibility(View.GONE);
						TextView tvComment = view.findViewById(R.id.comment);
						tvComment.setVisibility(View.GONE);
						// A matching record replaces the background with its time type color. As
						// in the PDF, records without a shift type show only code and comment.
						TimesheetRecord tshRec = cells.get(Utils.startOfDay(cal.getTimeInMillis()));
						if (tshRec != null) {
							tvDuration = view.findViewById(R.id.code);

							if (tshRec.getShiftType() == null) {
								tvDuration.setText(tshRec.getTimeType().getCode());
								back.setBackgroundColor(tshRec.getTimeType().getColor());
								tvComment.setText(tshRec.getComment());
								tvComment.setVisibility(View.VISIBLE);
							} else {
								// Shown with formatHours here, while the PDF uses formatDuration
								// for the same value.
								tvDuration.setText(Utils.formatHours(tshRec.getDuration()));
								back.setBackgroundColor(tshRec.getTimeType().getColor());
								tvProject.setText(tshRec.getProject().getName());
								tvProject.setVisibility(View.VISIBLE);
								tvComment.setText(tshRec.getComment());
								tvComment.setVisibility(View.VISIBLE);
							}
						}
						tableRow.addView(view, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));

						// last day of the week closes the row
						View v = cell.findViewById(R.id.delimiterRight);

						// A row closes on the weekday of maxDate. For example, if maxDate falls on
						// a Sunday, each Sunday shows the right delimiter and ends a row.
						if (cal.get(Calendar.DAY_OF_WEEK) == calDateTo.get(Calendar.DAY_OF_WEEK)) {
							v.setVisibility(View.VISIBLE);
							tableTl.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
							tableRow = new TableRow(getActivity());
						} else
							v.setVisibility(View.GONE);
						v = cell.findViewById(R.id.delimiterBottom);
						// Only cells whose week ends at maxDate, i.e. the last week, show the
						// bottom delimiter.
						if (Utils.endOfWeek(cal.getTimeInMillis()) == maxDate) {
							v.setVisibility(View.VISIBLE);
						} else
							v.setVisibility(View.GONE);

						cal.add(Calendar.DAY_OF_MONTH, 1);
					} while (cal.before(calDateTo));
				}
				// per-type totals
				typeTable = getActivity().findViewById(R.id.tl_time_types_timesheet);
				// Emptied on every refresh; both entries and extraEntries then append their rows.
				typeTable.removeAllViews();
				if (entries != null) {
					TextView textView;
					TableRow tableRow;
					TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					for (DocRecord tsr : entries) {
						if (tsr.getTimeType() != null) {
							tableRow = new TableRow(getActivity());
							tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

							textView = new TextView(getActivity());
							TableRow.LayoutParams params2 = new TableRow.LayoutParams(Utils.dpToPx(8), TableRow.LayoutParams.WRAP_CONTENT);
							params2.setMargins(0, Utils.dpToPx(6), 0, 0);
							textView.setLayoutParams(params2);
							textView.setBackgroundColor(tsr.getTimeType().getColor());
							tableRow.addView(textView);

							textView = new TextView(getActivity());
							textView.setText(tsr.getTimeType().getName());
							params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
							params.setMargins(Utils.dpToPx(8), Utils.dpToPx(6), Utils.dpToPx(8), 0);
							textView.setLayoutParams(params);
							textView.setTextColor(Utils.getThemeTextColor(getActivity()));
							tableRow.addView(textView);

							textView = new TextView(getActivity());
							long duration = tsr.getId();
							// Duration and day count are joined with three spaces into one
							// right-aligned column.
							textView.setText(Utils.formatDuration(duration) + "   " + Long.toString(tsr.getDate()) + " " + getString(R.string.day));
							params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
							textView.setTextColor(Utils.getThemeTextColor(getActivity()));
							params.setMargins(0, Utils.dpToPx(6), 0, 0);
							textView.setLayoutParams(params);
							textView.setGravity(Gravity.END);
							tableRow.addView(textView);

							typeTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}
				// extra records, counted in days
				if (extraEntries != null) {
					TextView textView;
					TableRow tableRow;
					TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
					for (DocRecord tsr : extraEntries) {
						if (tsr.getTimeType() != null) {
							tableRow = new TableRow(getActivity());
							tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

							textView = new TextView(getActivity());
							TableRow.LayoutParams params2 = new TableRow.LayoutParams(Utils.dpToPx(8), TableRow.LayoutParams.WRAP_CONTENT);
							params2.setMargins(0, Utils.dpToPx(6), 0, 0);
							textView.setLayoutParams(params2);
							textView.setBackgroundColor(tsr.getTimeType().getColor());
							tableRow.addView(textView);

							textView = new TextView(getActivity());
							textView.setText(tsr.getTimeType().getName());
							params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
							params.setMargins(Utils.dpToPx(8), Utils.dpToPx(6), Utils.dpToPx(8), 0);
							textView.setLayoutParams(params);
							textView.setTextColor(Utils.getThemeTextColor(getActivity()));
							tableRow.addView(textView);

							textView = new TextView(getActivity());
							// Extra entries have no duration, only getId as a day count.
							textView.setText(Long.toString(tsr.getId()) + " " + getString(R.string.day));
							params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, Utils.dpToPx(6), 0, 0);
							textView.setLayoutParams(params);
							textView.setTextColor(Utils.getThemeTextColor(getActivity()));
							textView.setGravity(Gravity.END);
							tableRow.addView(textView);

							typeTable.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
						}
					}
				}

				if (totals != null) {
					long duration = totals.getLong("duration");
					((TextView)getActivity().findViewById(R.id.shift_duration)).setText(Utils.formatDuration(duration) + "   " + Long.toString(totals.getLong("days")) + " " + getString(R.string.day));
					TableRow tr = getActivity().findViewById(R.id.row_shifts);
					// Each totals row is hidden when its value is zero.
					if (duration == 0)
						tr.setVisibility(View.GONE);
					else
						tr.setVisibility(View.VISIBLE);
					((TextView)getActivity().findViewById(R.id.unpaid_breaks)).setText(Utils.formatDuration((totals.getLong("breaks"))));
					tr = getActivity().findViewById(R.id.row_breaks);
					if (totals.getLong("breaks") == 0)
						tr.setVisibility(View.GONE);
					else
						tr.setVisibility(View.VISIBLE);
					TextView tw = getActivity().findViewById(R.id.worktime_balance);
					// Only positive balances get a "+" prefix; negative ones are colored red.
					tw.setText((totals.getLong("overUnderTime") > 0 ? "+" : "") + Utils.formatDuration(totals.getLong("overUnderTime")));
					if (totals.getLong("overUnderTime") < 0)
						tw.setTextColor(Color.RED);
					else
						tw.setTextColor(Utils.getDefaultTextColor(getActivity()));
					tr = getActivity().findViewById(R.id.row_balance);
					View v = getActivity().findViewById(R.id.delimiter3);
					// A zero balance hides both the row and the delimiter above it.
					if (totals.getLong("overUnderTime") == 0) {
						tr.setVisibility(View.GONE);
						v.setVisibility(View.GONE);
					} else {
						tr.setVisibility(View.VISIBLE);
						v.setVisibility(View.VISIBLE);
					}
				}
				// Hidden here once the on-screen tables are done; buildPdf hides it again when it
				// ends.
				getActivity().findViewById(R.id.progress).setVisibility(View.GONE);

				// Posting to the main looper makes buildPdf run after this method returns, still
				// on the UI thread, which the view work inside it needs.
				Handler handler = new Handler(getActivity().getBaseContext().getMainLooper());
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						buildPdf();
					}
				};
				handler.post(runnable);

			}
		}
	}

	/**
	 * Open mode: once the permission is present, the export task opens pdfFile instead of sharing
	 * it.
	 */
	public void startExport() {
		exportMode = 2;
		// Below API 23 the permission is granted at install, so only newer versions check and
		// request it.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
		} else {
			new PdfExportTask().execute();
		}
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null)
			return;
		TableLayout tl = getActivity().findViewById(R.id.tl_timesheet);
		TableLayout tlt = getActivity().findViewById(R.id.tl_time_types_timesheet);
		TableLayout tlb = getActivity().findViewById(R.id.tl_timesheet_breaks);
		TableLayout tlo = getActivity().findViewById(R.id.tl_other);

		// The field is assigned before the null check, so a missing bundle leaves args null;
		// TotalsLoadTask tests that before refreshing.
		Bundle args = getArguments();
		this.args = args;
		if (args == null)
			return;

		int filter = args.getInt("filter");

		TextView tv = getActivity().findViewById(R.id.period_hint);
		tv.setVisibility(View.GONE);

		// For filters 3, 7, 8 and 9 only the period hint is shown and no data is loaded.
		if ((filter == 3) || (filter == 7) || (filter == 8) || (filter == 9)) {
			// field "period description" set
			tv.setText(getString(R.string.period_hint) + " " + getString(R.string.period_today) + ", "
					           + getString(R.string.period_this_week) + ", " + getString(R.string.period_this_month) + ", "
					           + getString(R.string.period_yesterday) + ", " + getString(R.string.period_last_week) + ", "
					           + getString(R.string.period_last_month));
			tv.setVisibility(View.VISIBLE);
			tl.setVisibility(View.GONE);
			tlt.setVisibility(View.GONE);
			tlb.setVisibility(View.GONE);
			tlo.setVisibility(View.GONE);
		} else {
			long employerId = args.getLong("employerId");
			// Without a chosen employer, a prompt replaces the tables and no data is loaded.
			if (employerId == 0) {
				// employer not chosen
				tv.setText(getString(R.string.choose_employer_view));
				tv.setVisibility(View.VISIBLE);
				tl.setVisibility(View.GONE);
				tlt.setVisibility(View.GONE);
				tlb.setVisibility(View.GONE);
				tlo.setVisibility(View.GONE);
			} else {
				if (filter == 8) {
					Calendar cal = Calendar.getInstance();
					args.putLong("_startDate", cal.getTimeInMillis());
					args.putLong("_endDate", cal.getTimeInMillis());
				} else {
					// The period bounds are stored in the arguments under _startDate and _endDate
					// for the queries and renderers to read.
					long start = Utils.getPeriodStart(filter, args);
					args.putLong("_startDate", start);
					long end = Utils.getPeriodEnd(filter, args);
					args.putLong("_endDate", end);
				}

				// The floating button shares the PDF (mode 1), asking for the permission first if
				// needed.
				FloatingActionButton fab = getActivity().findViewById(R.id.fab);
				fab.setOnClickListener(
						new View.OnClickListener() {
							@Override public void onClick(View view) {
								exportMode = 1;
								if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
										== PackageManager.PERMISSION_GRANTED)) {
									new PdfExportTask().execute();
								} else {
									requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
								}
							}
						});

				getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);

				// Starts the load chain: cells, then entries, then extraEntries, then totals,
				// which ends in refreshTables.
				new CellsLoadTask().execute();
				CoordinatorLayout crdnlLay = getActivity().findViewById(R.id.coordinator1);
				if (crdnlLay != null)
					crdnlLay.setBackgroundColor(Utils.getCardForegroundColor(getActivity()));
				// The tables stay hidden until refreshTables makes them visible after loading.
				if (tl != null)
					tl.setVisibility(View.GONE);
				if (tlt != null)
					tlt.setVisibility(View.GONE);
				View v = getActivity().findViewById(R.id.delimiter3);
				if (v != null)
					v.setVisibility(View.GONE);
				if (tlb != null)
					tlb.setVisibility(View.GONE);
				if (tlo != null)
					tlo.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Last step of the load chain: stores the totals and rebuilds the display, which in turn
	 * schedules the PDF build.
	 */
	class TotalsLoadTask extends AsyncTask<Void, Void, Bundle> {
		@Override protected Bundle doInBackground(Void... params) {
			Bundle result = null;
			TimesheetQueries dao = new TimesheetQueries();
			result = dao.getData(args);
			return result;
		}

		@Override protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			totals = result;
			if (args != null) {
				// An exception thrown by refreshTables is caught and ignored here, so it does not
				// reach the caller.
				try {
					refreshTables();
				} catch (Exception ex) {
				};
			}
		}
	}

	/**
	 * Third step: loads the per-time-type document counts and then starts the totals load.
	 */
	class ExtraEntriesLoadTask extends AsyncTask<Void, Void, List<DocRecord>> {
		@Override protected List<DocRecord> doInBackground(Void... params) {
			List<DocRecord> result = null;
			TimesheetQueries dao = new TimesheetQueries();
			result = dao.getDocCountsByTimeType(args);
			return result;
		}

		@Override protected void onPostExecute(List<DocRecord> result) {
			super.onPostExecute(result);
			extraEntries = result;

			new TotalsLoadTask().execute();
		}
	}

	/**
	 * Second step: loads per-time-type job totals, stores them in entries and then starts the
	 * extra entries load.
	 */
	class EntriesLoadTask extends AsyncTask<Void, Void, List<DocRecord>> {
		@Override protected List<DocRecord> doInBackground(Void... params) {
			List<DocRecord> result = null;
			TimesheetQueries dao = new TimesheetQueries();
			result = dao.getJobTotalsByTimeType(args);
			return result;
		}

		@Override protected void onPostExecute(List<DocRecord> result) {
			super.onPostExecute(result);
			entries = result;
			new ExtraEntriesLoadTask().execute();
		}
	}

	/**
	 * First step: loads the day records keyed by start of day into cells, then starts the entries
	 * load.
	 */
	class CellsLoadTask extends AsyncTask<Void, Void, LongSparseArray<TimesheetRecord>> {
		@Override protected LongSparseArray<TimesheetRecord> doInBackground(Void... params) {
			LongSparseArray<TimesheetRecord> result = null;
			TimesheetQueries dao = new TimesheetQueries();
			result = dao.getRecords(args);
			return result;
		}

		@Override protected void onPostExecute(LongSparseArray<TimesheetRecord> result) {
			super.onPostExecute(result);
			cells = result;

			new EntriesLoadTask().execute();
		}
	}

	/**
	 * Runs on a background thread and only hands pdfFile to the share or open helpers; it does
	 * nothing until buildPdf has written a file.
	 */
	class PdfExportTask extends AsyncTask<Void, Void, Void> {
		@Override protected Void doInBackground(Void... params) {
			if (pdfFile != null) {
				if (exportMode == 1) {
					// The shared name is the PDF title text, with ", " and the employer name
					// appended when an employer id is set.
					String filename = getString(R.string.timesheet_of) + " " + Utils.getPeriodLabel(getActivity(), args);
					if (args.getLong("employerId") > 0)
						filename += ", " + args.getString("employerName");
					Utils.shareFile(getActivity(), pdfFile, filename, "application/pdf");
				} else {
					try {
						Utils.openFile(getActivity(), pdfFile);
					} catch (Exception ex) {
						Utils.logError("TimesheetFragment.onPostExecute2", ex);
					}
				}
			}
			return null;
		}
	}
}
