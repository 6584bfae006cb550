/*
 * Builds a worklog report for one period from job and document records, showing it as an on-screen
 * table and writing it as a multi-page PDF that can then be shared or copied. When the activity
 * exists, a background load merges jobs and documents into one sorted entries list. Its completion
 * fills the screen table on the main thread and then posts renderPdf, which lays out the PDF views
 * page by page and writes the file to app storage. The floating button and exportPdf each set
 * exportMode, check the storage permission and start SharePdfTask, which reads pdfFile and
 * exportMode to choose between sharing and copying. The arguments bundle supplies the period,
 * employer, filters, column switches and logo path used at every step.
 */
package com.nortaria.worklog.billing;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;
import com.nortaria.worklog.jobs.JobRecord;
import com.nortaria.worklog.jobs.item_records.ItemRecord;
import com.nortaria.worklog.nortaria.PriorityItem;
import com.nortaria.worklog.nortaria.TableBuilder;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.tr_doc.DocRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportWorklogFragment extends Fragment {
    /**
     * Points at the report in the app's internal files directory after renderPdf has written it; a
     * failed write sets it back to null.
     */
    private File pdfFile;
    /**
     * The fragment arguments, read in onActivityCreated and used by every later step: the query
     * keys for LoadEntriesTask, showItemsValue for the screen table, and trackBreaks,
     * trackOTHours, employerName and path for the PDF.
     */
    private Bundle args;
    /**
     * Jobs and documents wrapped in PriorityItem and sorted; filled on the LoadEntriesTask worker
     * thread and read on the main thread only after its onPostExecute, which AsyncTask runs after
     * doInBackground.
     */
    private List<PriorityItem> entries;
    /**
     * 1 shares the PDF and 2 copies it to external storage; it is set before a task starts or a
     * permission request is made, so a task started from onRequestPermissionsResult still uses the
     * mode chosen by the click.
     */
    private int exportMode = 1;

    /**
     * The framework recreates fragments through a public no-argument constructor, so all inputs
     * come from the arguments bundle.
     */
    public ReportWorklogFragment() {
    }

    /**
     * The view is returned unattached (attachToRoot false), since the fragment manager adds it to
     * the container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_worklog, container, false);
    }

    /**
     * Request code 100 matches the storage-permission requests made by exportPdf and the floating
     * button; other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // An empty result array means the request was cancelled, which is handled like a
                // denial and shows the explanation dialog instead of exporting.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // exportMode was set before the request, so the task exports in whichever mode
                    // started it.
                    new SharePdfTask().execute();
                } else {
                    Utils.showSimpleDialog(getActivity(), "", getString(R.string.message_permissionExternal));
                }
                return;
            }
        }
    }

    /**
     * Copy-to-storage export, using the same permission flow as the floating button but with mode
     * 2. From API 23 WRITE_EXTERNAL_STORAGE is a runtime permission; below that it is granted at
     * install, so the task runs directly.
     */
    public void exportPdf(){
        exportMode = 2;
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Проверим на permissions
            int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the permission is not yet granted, the export continues in
            // onRequestPermissionsResult after the user answers.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        100);
            }
            else // Пермишен атанды
            {
                // В отдельном потоке сохраняем PDF
                new SharePdfTask().execute();
            }
        }
        else
        {
            // В отдельном потоке сохраняем PDF
            new SharePdfTask().execute();
        }
    }

    /**
     * Every view here and later is found through getActivity().findViewById, so setup needs the
     * activity; without one, no handler is set and nothing is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            // args must be set before loadEntries, because LoadEntriesTask reads it to build the
            // query.
            args = getArguments();

            // Обработчик нажатия на нашу плавающую кнопку
            FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);

            // Назначаем обработчик
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A floating-button export always shares, replacing any mode left by an
                    // earlier exportPdf call.
                    exportMode = 1;
                    if (Build.VERSION.SDK_INT >= 23)
                    {
                        // Проверим на permissions
                        int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                        {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    100);
                        }
                        else // Пермишен атанды
                        {
                            // В отдельном потоке отправляем PDF
                            new SharePdfTask().execute();
                        }
                    }
                    else
                    {
                        // В отдельном потоке отправляем PDF
                        new SharePdfTask().execute();
                    }
                }
            });
            // Starts the chain of LoadEntriesTask, then populateTable, then renderPdf; the file
            // the button exports appears only after that chain finishes.
            loadEntries();
        }
    }

    /**
     * Shows the progress indicator that renderPdf hides at its end, then runs the query on a
     * worker thread so it stays off the main thread.
     */
    private void loadEntries() {
        getActivity().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        new LoadEntriesTask().execute();
    }

    /**
     * Rebuilds the screen table from entries: a header row, then one row per job, per item record
     * when items are shown, and per document. Column 0 of each row is a narrow color strip, so
     * data cells start at column 1.
     */
    private void populateTable() {
        final TableLayout tl = (TableLayout)getActivity().findViewById(R.id.tl);
        // Clearing first keeps a repeat call from adding a second copy of the rows.
        tl.removeAllViews();

        int margin = Utils.dpToPx(8);

        // Item rows appear on screen only when showItemsValue is exactly 20; any other value,
        // including the 0 that getInt returns for a missing key, hides them.
        boolean showItems = args.getInt("showItemsValue") == 20;

        // With entries null the table stays empty, but renderPdf is still posted below.
        if(entries != null) {
            // Header row: an empty cell over the color strip, then Date, From, To, Hours, and an
            // unlabeled column that job rows fill with breaks.
            TableRow rtr = new TableRow(getActivity());
            rtr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TextView tv1 = new TextView(getActivity());
            rtr.addView(tv1);

            tv1 = new TextView(getActivity());
            tv1.setText(getString(R.string.date));
            // One LayoutParams instance with an 8dp bottom margin is shared by all the labeled
            // header cells.
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0, 0, margin);
            tv1.setLayoutParams(layoutParams);
            tv1.setTextColor(Utils.getTextColor(getActivity()));
            tv1.setTextSize(13);
            rtr.addView(tv1);

            tv1 = new TextView(getActivity());
            tv1.setText(getString(R.string.from));
            tv1.setLayoutParams(layoutParams);
            tv1.setTextColor(Utils.getTextColor(getActivity()));
            tv1.setTextSize(13);
            rtr.addView(tv1);

            tv1 = new TextView(getActivity());
            tv1.setText(getString(R.string.to));
            tv1.setLayoutParams(layoutParams);
            tv1.setTextColor(Utils.getTextColor(getActivity()));
            tv1.setTextSize(13);
            rtr.addView(tv1);

            tv1 = new TextView(getActivity());
            tv1.setText(getString(R.string.hours));
            tv1.setLayoutParams(layoutParams);
            tv1.setTextColor(Utils.getTextColor(getActivity()));
            tv1.setTextSize(13);
            rtr.addView(tv1);

            tv1 = new TextView(getActivity());
            tv1.setText("");
            tv1.setLayoutParams(layoutParams);
            tv1.setTextColor(Utils.getTextColor(getActivity()));
            tv1.setTextSize(13);
            rtr.addView(tv1);

            tl.addView(rtr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            // Hours cells are drawn in the primary color, while other cells use
            // Utils.getTextColor.
            int primaryColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);

            for (PriorityItem theEntry : entries) {
                // Any entry that is not a JobRecord is cast to DocRecord, so entries must hold
                // only these two types; LoadEntriesTask adds nothing else.
                if (theEntry.getValue() instanceof JobRecord) {
                    JobRecord entry = (JobRecord) theEntry.getValue();
                    ItemRecord itemRecord = entry.getItemRecord();
                    // A job with no item record is a shift row; a job with one is an item line,
                    // added only when showItems is set and skipped otherwise.
                    if (itemRecord == null) {
                        rtr = new TableRow(getActivity());
                        rtr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                        tv1 = new TextView(getActivity());
                        // A 12dp-wide strip colored by the shift type's time type; it stays
                        // uncolored when either of them is null.
                        tv1.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(12), TableRow.LayoutParams.WRAP_CONTENT));
                        if (entry.getShiftType() != null) {
                            if (entry.getShiftType().getTimeType() != null) {
                                tv1.setBackgroundColor(entry.getShiftType().getTimeType().getColor());
                            }
                        }
                        rtr.addView(tv1);

                        tv1 = new TextView(getActivity());
                        // The Date cell uses the device's locale date format on the start time;
                        // the To cell shows only the end time, with no date.
                        String cellText = DateFormat.getDateFormat(getActivity()).format(entry.getStartTime());
                        tv1.setText(cellText);
                        layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        // A new LayoutParams with an 8dp left margin and a 6dp bottom margin is
                        // shared by this row's data cells.
                        layoutParams.setMargins(margin, 0, 0, Utils.dpToPx(6));
                        tv1.setLayoutParams(layoutParams);
                        tv1.setTextColor(Utils.getTextColor(getActivity()));
                        tv1.setTextSize(12);
                        rtr.addView(tv1);

                        tv1 = new TextView(getActivity());
                        cellText = Utils.formatTime(entry.getStartTime());
                        tv1.setText(cellText);
                        tv1.setLayoutParams(layoutParams);
                        tv1.setTextColor(Utils.getTextColor(getActivity()));
                        tv1.setTextSize(12);
                        rtr.addView(tv1);

                        tv1 = new TextView(getActivity());
                        cellText = Utils.formatTime(entry.getEndTime());
                        tv1.setText(cellText);
                        tv1.setLayoutParams(layoutParams);
                        tv1.setTextColor(Utils.getTextColor(getActivity()));
                        tv1.setTextSize(12);
                        rtr.addView(tv1);

                        tv1 = new TextView(getActivity());
                        // The screen duration is computed from start and end times, while the PDF
                        // uses entry.getDuration().
                        cellText = Utils.formatDuration(Utils.minutesBetween(entry.getStartTime(), entry.getEndTime()));
                        tv1.setText(cellText);
                        tv1.setLayoutParams(layoutParams);
                        tv1.setTextColor(primaryColor);
                        tv1.setTextSize(12);
                        rtr.addView(tv1);

                        tv1 = new TextView(getActivity());
                        // Breaks go in the unlabeled last header column.
                        cellText = Utils.formatDuration(entry.getBreaks());
                        tv1.setText(cellText);
                        tv1.setLayoutParams(layoutParams);
                        tv1.setTextColor(Utils.getTextColor(getActivity()));
                        tv1.setTextSize(12);
                        rtr.addView(tv1);


                        rtr.setClickable(true);
                        rtr.setBackgroundResource(R.drawable.custom_bg);
                        tl.addView(rtr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    } else if (showItems) {
                        rtr = new TableRow(getActivity());
                        rtr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                        tv1 = new TextView(getActivity());
                        // The name cell starts 11dp wide, then spans 4 columns with a 24dp indent,
                        // covering the strip, Date, From and To columns.
                        tv1.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(11), TableRow.LayoutParams.WRAP_CONTENT));

                        if (itemRecord.getItem() != null) {
                            tv1.setText(itemRecord.getItem().getName());
                        }
                        tv1.setSingleLine(true);
                        tv1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        // A repeat limit of -1 lets the marquee scroll without end; with
                        // single-line mode, long names stay on one line.
                        tv1.setMarqueeRepeatLimit(-1);
                        tv1.setTextSize(11);
                        rtr.addView(tv1);
                        layoutParams = (TableRow.LayoutParams) tv1.getLayoutParams();
                        layoutParams.span = 4;
                        layoutParams.setMargins(Utils.dpToPx(24), 0, 0, 0);
                        tv1.setLayoutParams(layoutParams);

                        layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(margin, 0, 0, Utils.dpToPx(6));

                        // The duration and quantity cells are added only when nonzero and take the
                        // next free columns, so a zero duration moves the quantity into the Hours
                        // column.
                        long timeSpent = itemRecord.getDuration();
                        if (timeSpent != 0) {
                            tv1 = new TextView(getActivity());
                            tv1.setLayoutParams(layoutParams);
                            String cellText = Utils.formatDuration(timeSpent);
                            tv1.setText(cellText);
                            tv1.setTextSize(11);
                            rtr.addView(tv1);
                        }

                        float quantitySpent = itemRecord.getQty();
                        // The quantity is shown only when both the item and its unit exist and is
                        // printed with Float.toString; for example, 2.5 with unit name kg gives
                        // 2.5 kg.
                        if (quantitySpent != 0) {
                            tv1 = new TextView(getActivity());
                            tv1.setLayoutParams(layoutParams);
                            String cellText;
                            if (itemRecord.getItem() != null) {
                                if (itemRecord.getItem().getUnit() != null) {
                                    cellText = Float.toString(quantitySpent) + " " + itemRecord.getItem().getUnit().getName();
                                    tv1.setText(cellText);
                                    tv1.setTextSize(11);
                                    rtr.addView(tv1);
                                }
                            }
                        }

                        rtr.setClickable(true);
                        rtr.setBackgroundResource(R.drawable.custom_bg);
                        tl.addView(rtr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                    }
                } else {
                    // Document row: a strip colored by the time type, the date, the document's
                    // time in the From column, and the time type name across the remaining
                    // columns.
                    DocRecord entry = (DocRecord) theEntry.getValue();
                    rtr = new TableRow(getActivity());
                    rtr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

                    tv1 = new TextView(getActivity());
                    tv1.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(12), TableRow.LayoutParams.WRAP_CONTENT));
                    if (entry.getTimeType() != null) {
                        tv1.setBackgroundColor(entry.getTimeType().getColor());
                    }
                    rtr.addView(tv1);

                    tv1 = new TextView(getActivity());
                    String cellText = DateFormat.getDateFormat(getActivity()).format(entry.getDate());
                    tv1.setText(cellText);
                    layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(margin, 0, 0, Utils.dpToPx(6));
                    tv1.setLayoutParams(layoutParams);
                    tv1.setTextColor(Utils.getTextColor(getActivity()));
                    tv1.setTextSize(12);
                    rtr.addView(tv1);

                    tv1 = new TextView(getActivity());
                    cellText = Utils.formatTime(entry.getDate());
                    tv1.setText(cellText);
                    tv1.setLayoutParams(layoutParams);
                    tv1.setTextColor(Utils.getTextColor(getActivity()));
                    tv1.setTextSize(12);
                    rtr.addView(tv1);

                    tv1 = new TextView(getActivity());
                    tv1.setLayoutParams(new TableRow.LayoutParams(Utils.dpToPx(11), TableRow.LayoutParams.WRAP_CONTENT));
                    if (entry.getTimeType() != null) {
                        tv1.setText(entry.getTimeType().getName());
                    }
                    tv1.setSingleLine(true);
                    tv1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    tv1.setMarqueeRepeatLimit(-1);
                    tv1.setTextSize(11);
                    tv1.setTextColor(Utils.getTextColor(getActivity()));
                    tv1.setTextSize(12);
                    rtr.addView(tv1);

                    // A span of 3 places the name across the To, Hours and unlabeled columns.
                    layoutParams = (TableRow.LayoutParams) tv1.getLayoutParams();
                    layoutParams.span = 3;
                    layoutParams.setMargins(margin, 0, 0, 0);
                    tv1.setLayoutParams(layoutParams);

                    rtr.setClickable(true);
                    rtr.setBackgroundResource(R.drawable.custom_bg);
                    tl.addView(rtr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        // renderPdf is posted as a separate message on the main looper, so it runs after
        // populateTable and onPostExecute have returned rather than inside them.
        new Handler(getActivity().getBaseContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                renderPdf();
            }
        });
    }

    /**
     * Draws the PDF layout view (R.id.pdf) onto PdfDocument pages. Header texts and the logo are
     * set once, and table rows go into TableBuilder until an estimated height fills the page; the
     * view is then drawn onto that page and the builder cleared for the next one. Totals, footer
     * and signature go on the last page, and the document is written to the app's files directory.
     */
    private void renderPdf() {
        int pageWidth = 3650;
        float aspectRatio = 1.707f;
        // The page is pageWidth wide and pageHeight high; with 3650 and 1.707 the height is
        // Math.round(6230.55) = 6231 units. Every page uses the same pair, and the content view is
        // measured and laid out to the same size.
        int pageHeight = Math.round(pageWidth * aspectRatio);

        // With no activity attached nothing is rendered, and the progress indicator stays visible.
        if (getActivity() != null){
            // New Pdf document
            PdfDocument myPdfDocument = new PdfDocument();

            // Here the pageWidth value used to specify the width of PdfDocument.PageInfo.Builder and pageHeight value used to specify the height
            PdfDocument.PageInfo myPageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();

            // Start page
            PdfDocument.Page myPage = myPdfDocument.startPage(myPageInfo);

            // Get the canvas to draw actual page that has to be appeared
            Canvas canvas = myPage.getCanvas();

            //Get view reference of actual page that has to be appeared
            View content = getActivity().findViewById(R.id.pdf);

            //in paint, we define size of font
            Paint myPaint = new Paint();
            myPaint.setTextSize(40);

            // Page number 1 is drawn directly on the canvas, 60dp from the right edge and 50dp
            // down; later pages get their numbers in the page-break branch.
            canvas.drawText(Integer.toString(1), pageWidth-Utils.dpToPx(60), Utils.dpToPx(50), myPaint);

            TextView title = (TextView) getActivity().findViewById(R.id.title);
            TextView employer = (TextView) getActivity().findViewById(R.id.employer);
            TextView employee = (TextView) getActivity().findViewById(R.id.employee);
            ImageView logo = (ImageView) getActivity().findViewById(R.id.logo);
            RelativeLayout titleRl = (RelativeLayout) getActivity().findViewById(R.id.title_rl);

            // The title joins the worklog label with the period text that Utils.getPeriodLabel
            // builds from args.
            title.setText(getString(R.string.worklog_of) + " " + Utils.getPeriodLabel(getActivity(), args));

            // Both switches default to true when the key is missing, so the overtime, balance and
            // breaks columns show unless turned off.
            boolean showBreaks = args.getBoolean("trackBreaks", true);
            boolean showOvertime = args.getBoolean("trackOTHours", true);

            String employerName = args.getString("employerName");
            employer.setVisibility(View.GONE);
            // The employer and employee lines stay hidden unless the value has non-blank text; a
            // name made only of spaces counts as blank.
            if (employerName != null && !employerName.trim().isEmpty()) {
                employer.setText(employerName);
                employer.setVisibility(View.VISIBLE);
            }

            // The employee name comes from the default shared preferences, not from args.
            String employeeName = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("pref_FIO", "");
            employee.setVisibility(View.GONE);
            if (employeeName != null && !employeeName.trim().isEmpty()) {
                employee.setText(employeeName);
                employee.setVisibility(View.VISIBLE);
            }

            // The logo bitmap is drawn directly on the canvas in a 70dp square from 48dp to 118dp;
            // the ImageView gets no image, and only its visibility follows whether a bitmap
            // loaded.
            logo.setVisibility(View.GONE);
            // A blank path leaves source as the Uri.EMPTY instance, which the reference checks
            // treat as meaning no logo.
            Uri source = Uri.EMPTY;
            String strSource = args.getString("path", "");
            if(!strSource.trim().isEmpty()) source = Uri.parse(strSource);
            if (source != null && source != Uri.EMPTY) {
                Bitmap image = Utils.loadScaledBitmap(source, Utils.dpToPx(70), Utils.dpToPx(70));
                if (image != null) {
                    canvas.drawBitmap(image, null, new Rect(Utils.dpToPx(48), Utils.dpToPx(48), Utils.dpToPx(118), Utils.dpToPx(118)), null);
                    logo.setVisibility(View.VISIBLE);
                }
            }

            // Ширина колонки комментария растёт за счёт скрытых колонок
            int col1 = 140; int col2 = 140; int col3 = 150; int col4 = 150; int col5 = 90; int col6 = 90; int col7 = 90; int col8 = 90; int col9 = 180;
            int primaryColor = ResourcesCompat.getColor(getActivity().getResources(), R.color.colorPrimary, null);
            // The header background is the primary color at alpha 30 out of 255, a faint tint of
            // it.
            int pdfTableHeaderColor = Color.argb(30, Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));

            // The widths are passed to TableBuilder with each cell; with every column shown they
            // add up to 1120. Hiding overtime adds col6 to the comment column (180 to 270), hiding
            // breaks adds col7, and hiding both gives 360.
            TableBuilder tb = new TableBuilder(getActivity(), R.id.pdf_table);
            tb.addHeaderCell(getString(R.string.from), col1, Gravity.START, pdfTableHeaderColor, false);
            tb.addHeaderCell(getString(R.string.to), col2, Gravity.START, pdfTableHeaderColor, false);
            tb.addHeaderCell(getString(R.string.shift_type), col3, Gravity.START, pdfTableHeaderColor, false);
            tb.addHeaderCell(getString(R.string.project), col4, Gravity.START, pdfTableHeaderColor, false);
            tb.addHeaderCell(getString(R.string.hours), col5, Gravity.START, pdfTableHeaderColor, false);
            // The overtime switch controls both the overtime column and the balance column below,
            // but only col6's width moves to the comment column.
            if(showOvertime) tb.addHeaderCell(getString(R.string.overtime), col6, Gravity.START, pdfTableHeaderColor, false);
            else col9 += col6;
            if(showBreaks) tb.addHeaderCell(getString(R.string.breaks), col7, Gravity.START, pdfTableHeaderColor, false);
            else col9 += col7;
            if(showOvertime) tb.addHeaderCell(getString(R.string.worktime_balance), col8, Gravity.START, pdfTableHeaderColor, false);
            // Every header, row and footer ends with a col9 cell whose last argument is true.
            tb.addHeaderCell(getString(R.string.comment), col9, Gravity.START, pdfTableHeaderColor, true);


            // heightNow is an estimate: 140dp for the title block plus each row's TableBuilder
            // rowHeight in dp; no view is measured until a page is drawn.
            int heightNow = Utils.dpToPx(140);
            int pageNumber = 1;
            long totalHours = 0; long totalOvertime = 0; long totalBreaks = 0; long totalBalance = 0;
            // A new page starts once the estimate passes pageHeight minus 50dp. The check runs
            // before each row is added, so the row that first crosses the limit still lands on the
            // current page and the next row starts the new one.
            for (PriorityItem theEntry : entries) {
                //flag that controls new page should be added or not
                if (heightNow > pageHeight - Utils.dpToPx(50)) {
                    // The current page is drawn by laying out the whole content view at page size
                    // and drawing it on this page's canvas. The page must be finished before
                    // startPage, because PdfDocument allows only one open page.
                    content.measure(pageWidth, pageHeight);
                    content.layout(0, 0, pageWidth, pageHeight);

                    // Now finally here, our content's whole view appears on the page
                    content.draw(canvas);
                    myPdfDocument.finishPage(myPage);
                    // The page numbers given to PageInfo run 1, 2, 3 in step with pageNumber.
                    myPage = myPdfDocument.startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber + 1).create());
                    canvas = myPage.getCanvas();

                    // The logo is drawn again on each new page, since each page has its own
                    // canvas.
                    if (source != null && source != Uri.EMPTY) {
                        Bitmap image = Utils.loadScaledBitmap(source, Utils.dpToPx(70), Utils.dpToPx(70));
                        if (image != null) {
                            canvas.drawBitmap(image, null, new Rect(Utils.dpToPx(48), Utils.dpToPx(48), Utils.dpToPx(118), Utils.dpToPx(118)), null);
                            logo.setVisibility(View.VISIBLE);
                        }
                    }

                    heightNow = Utils.dpToPx(140);
                    pageNumber++;
                    // Clearing the builder empties the table view, so the next page shows only its
                    // own rows, while the totals keep growing across pages.
                    tb.clear();
                    canvas.drawText(Integer.toString(pageNumber), pageWidth-Utils.dpToPx(60), Utils.dpToPx(50), myPaint);
                }

                // The estimate grows before the row is filled, using the builder's row height.
                heightNow += Utils.dpToPx(tb.rowHeight);
                tb.newRow();

                if (theEntry.getValue() instanceof JobRecord) {
                    JobRecord entry = (JobRecord) theEntry.getValue();
                    ItemRecord itemRecord = entry.getItemRecord();
                    // Shift row: start and end as date plus time, then shift type and project when
                    // set, then hours, overtime and breaks as switched on, then balance and
                    // comment.
                    if (itemRecord == null) {
                        String dateText = DateFormat.getDateFormat(getActivity()).format(entry.getStartTime()) + " " + Utils.formatTime(entry.getStartTime());
                        tb.addRowCell(dateText, col1, Gravity.START, -1, false);
                        dateText = DateFormat.getDateFormat(getActivity()).format(entry.getEndTime()) + " " + Utils.formatTime(entry.getEndTime());
                        tb.addRowCell(dateText, col2, Gravity.START, -1, false);
                        if (entry.getShiftType() != null) tb.addRowCell(entry.getShiftType().getName(), col3, Gravity.START, -1, false);
                        if (entry.getProject() != null)
                            tb.addRowCell(entry.getProject().getName(), col4, Gravity.START, -1, false);
                        tb.addRowCell(Utils.formatDuration(entry.getDuration()), col5, Gravity.START, -1, false);
                        if (showOvertime)
                            tb.addRowCell(Utils.formatDuration(entry.getOtHours()), col6, Gravity.START, -1, false);
                        if (showBreaks)
                            tb.addRowCell(Utils.formatDuration(entry.getBreaks()), col7, Gravity.START, -1, false);

                        // The balance is signed: a positive value gets a leading +, so 45 prints
                        // as + followed by formatDuration(45), while zero and negative values are
                        // printed by formatDuration alone.
                        long balance = entry.getOverUnder();
                        String strBalance = Utils.formatDuration(balance);
                        if (balance > 0) strBalance = "+" + Utils.formatDuration(balance);
                        if (showOvertime) tb.addRowCell(strBalance, col8, Gravity.START, -1, false);

                        tb.addRowCell(entry.getComment(), col9, Gravity.START, -1, true);

                        // Only shift rows add to the totals; item and document rows leave them
                        // unchanged, and the balance is summed even when its column is hidden.
                        totalHours += entry.getDuration();
                        totalOvertime += entry.getOtHours();
                        totalBreaks += entry.getBreaks();
                        totalBalance += balance;
                    } else {
                        // Item rows get a faint green tint (alpha 30) and place their cells on the
                        // same grid: the name over col1 to col4 (580), the time, the quantity at
                        // col6's width, an empty cell over col7 and col8 (180), and the comment.
                        int pdfTableItemColor = Color.argb(30, Color.red(Color.GREEN), Color.green(Color.GREEN), Color.blue(Color.GREEN));
                        String cellText = "";
                        if(itemRecord.getItem() != null) cellText = itemRecord.getItem().getName();
                        tb.addRowCell(cellText, col1 + col2 + col3 + col4, Gravity.START, pdfTableItemColor, false);
                        long timeSpent = itemRecord.getDuration();
                        // A zero time still adds an empty cell, so the later cells keep their
                        // positions.
                        if(timeSpent == 0) tb.addRowCell("", col5, Gravity.START, pdfTableItemColor, false);
                        else   tb.addRowCell(Utils.formatDuration(timeSpent), col5, Gravity.START, pdfTableItemColor, false);

                        cellText = "";
                        float quantity = itemRecord.getQty();
                        if(quantity != 0) {
                            if (itemRecord.getItem() != null) if (itemRecord.getItem().getUnit() != null) cellText = Float.toString(quantity) + " " + itemRecord.getItem().getUnit().getName();
                        }
                        tb.addRowCell(cellText, col6, Gravity.START, pdfTableItemColor, false);

                        tb.addRowCell("", col7 + col8, Gravity.START, pdfTableItemColor, false); // empty break column

                        tb.addRowCell(itemRecord.getComment(), col9, Gravity.START, pdfTableItemColor, true);
                    }
                } else {
                    // Document row: date and time in col1, the time type name across col2 to col8
                    // (800), and the comment.
                    DocRecord entry = (DocRecord) theEntry.getValue();

                    String dateText = DateFormat.getDateFormat(getActivity()).format(entry.getDate()) + " " + Utils.formatTime(entry.getDate());
                    tb.addRowCell(dateText, col1, Gravity.START, -1, false);
                    String  cellText = "";
                    if (entry.getTimeType() != null) cellText = entry.getTimeType().getName();
                    tb.addRowCell(cellText, col2 + col3 + col4 + col5 + col6 + col7 + col8, Gravity.START, -1, false);
                    tb.addRowCell(entry.getComment(), col9, Gravity.START, -1, true);
                }
            }
            // The footer is added after the last row, so it appears only on the final page; its
            // label spans col1 to col4 and is right-aligned next to the totals.
            tb.addFooterCell(getString(R.string.total), col1 + col2 + col3 + col4, Gravity.END, -1, false);
            tb.addFooterCell(Utils.formatDuration(totalHours), col5, Gravity.START, -1, false);
            if(showOvertime) tb.addFooterCell(Utils.formatDuration(totalOvertime), col6, Gravity.START, -1, false);
            if(showBreaks) tb.addFooterCell(Utils.formatDuration(totalBreaks), col7, Gravity.START, -1, false);
            String strBalance = Utils.formatDuration(totalBalance);
            if(totalBalance > 0) strBalance = "+" + Utils.formatDuration(totalBalance);
            if(showOvertime) tb.addFooterCell(strBalance, col8, Gravity.START, -1, false);
            // An empty cell closes the footer under the comment column.
            tb.addFooterCell("", col9, Gravity.START, -1, true);


            TextView signature = (TextView) getActivity().findViewById(R.id.signature);
            // The signature text comes from the App instance's string resources.
            String signatureText = App.getInstance().getString(R.string.powered_by) + " " + App.getInstance().getString(R.string.app_name) + " - " + App.getInstance().getString(R.string.app_description);
            signature.setText(signatureText);

            // The last page is laid out and drawn as in the page-break branch, then finished
            // before writeTo, which needs no page to be open.
            content.measure(pageWidth, pageHeight);
            content.layout(0, 0, pageWidth, pageHeight);

            // Now finally here, our content's whole view appears on the page
            content.draw(canvas);
            myPdfDocument.finishPage(myPage);

            // The file name is the trimmed worklog string plus .pdf, in the app's internal files
            // directory; any old file with that name is removed first.
            String name = getString(R.string.worklog).trim() + ".pdf";
            pdfFile = new File(App.getInstance().getFilesDir(), name);
            if (pdfFile.exists ()) pdfFile.delete ();
            // try-with-resources closes the stream whether or not writeTo throws.
            try (FileOutputStream out = new FileOutputStream(pdfFile)) {
                // A write failure is logged and clears pdfFile, so no partial file is shared or
                // copied.
                myPdfDocument.writeTo(out);
            } catch (IOException e) {
                Utils.logError("ReportWorklogFragment.asyncDoPreview", e);
                pdfFile = null;
            }

            // close the document
            myPdfDocument.close();

            // Hides the indicator shown by loadEntries, which ends the load, table and render
            // chain.
            getActivity().findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    /**
     * Runs the report query on a worker thread and hands the result to populateTable on the main
     * thread.
     */
    class LoadEntriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            queryEntries(params);
            return null;
        }
        /**
         * Copies the query keys from args into a new bundle, renaming showItemsValue to showItems.
         * Jobs are keyed by start time and documents by date, and both are merged into one list
         * and sorted by PriorityItem's ordering. A null list from either query is skipped, so
         * entries ends as an empty list when both return null.
         */
        protected Void queryEntries(Void... params)
        {
            Bundle queryArgs = new Bundle();
            // A missing key reads as 0 from the bundle.
            queryArgs.putLong("employerId", args.getLong("employerId"));
            queryArgs.putLong("startDate", args.getLong("startDate"));
            queryArgs.putLong("endDate", args.getLong("endDate"));
            queryArgs.putInt("filter", args.getInt("filter"));
            queryArgs.putInt("showItems", args.getInt("showItemsValue"));
            List<JobRecord> jobs = new ReportQuery().getJobs(queryArgs);
            entries = new ArrayList<PriorityItem>();
            if(jobs != null){
                for (JobRecord job : jobs) {
                    entries.add(new PriorityItem(job, job.getStartTime()));
                }
            }
            List<DocRecord> docs = new ReportQuery().getTrDocs(queryArgs);
            if(docs != null){
                for (DocRecord doc : docs) {
                    entries.add(new PriorityItem(doc, doc.getDate()));
                }
            }
            // Sorting uses PriorityItem's own compareTo over the time each item was built with.
            Collections.sort(entries);
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            // onDataLoaded runs before super.onPostExecute; the result is always null, since all
            // data travels through the entries field.
            onDataLoaded(result);
            super.onPostExecute(result);
        }
        protected void onDataLoaded(Void result)
        {
            populateTable();
        }
    }

    /**
     * Shares or copies the PDF written by renderPdf. Nothing happens while pdfFile is null, which
     * holds until a render has written the file.
     */
    class SharePdfTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            sharePdf(params);
            return null;
        }
        /**
         * exportMode is read when the task runs, not when it was created.
         */
        protected Void sharePdf(Void... params) {
            if(pdfFile != null){
                if(exportMode == 1) {
                    // The share subject is the worklog label and period, with the employer name
                    // added after a comma only when employerId is above 0.
                    String subject = getString(R.string.worklog_of) + " " + Utils.getPeriodLabel(getActivity(), args);
                    if (args.getLong("employerId") > 0)
                        subject = subject + ", " + args.getString("employerName");
                    Utils.shareFile(getActivity(), pdfFile, subject, "application/pdf");
                } else {
                    // Any exception from the copy is logged and swallowed, so a failed copy shows
                    // no message from here.
                    try {
                        Utils.copyToExternalStorage(getActivity(), pdfFile);
                    } catch (Exception e) {
                        Utils.logError("ReportWorklogFragment.onPostExecute2", e);
                    }
                }

            }

            return null;
        }
    }
}
