/*
 * Supplies the rows of an app widget's collection view. onDataSetChanged rebuilds a list whose
 * first entry is a placeholder template for starting a new shift with the employer chosen by the
 * employerIdPager preference. It then appends each employer's stored job templates, employer by
 * employer. getCount and getViewAt read that list: each row shows a name, the shift type with its
 * start time, the project and item names. The background comes from the shift type's time type,
 * with black or white text chosen for contrast. A fill-in intent carries the template's fields as
 * extras, which the widget's pending-intent template receives when the row is tapped.
 */
package com.nortaria.worklog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.JobTemplateTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.job_templates.JobTemplate;
import com.nortaria.worklog.nortaria.ColorPickerDialog;
import com.nortaria.worklog.nortaria.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class TemplateRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;

    /**
     * Null until the first onDataSetChanged; getCount reports 0 until then.
     */
    private List<JobTemplate> templates;

    /**
     * The intent is not kept; only the context is needed to build rows.
     */
    public TemplateRemoteViewsFactory(Context applicationContext, Intent intent) {
        this.context = applicationContext;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The list is rebuilt from scratch on every refresh, so the placeholder is always at index
        // 0.
        templates = new ArrayList<JobTemplate>();
        // Placeholder row for the employer currently selected by the employerIdPager preference;
        // getViewAt shows the new-shift label for any template whose id is negative.
        JobTemplate emptyTemplate = new JobTemplate(Utils.getPrefLong("employerIdPager"), 0, 0, "", -1);
        String employerName = "";
        // A preference value of 0 or less, or an id with no stored record, leaves the employer
        // name empty.
        if (Utils.getPrefLong("employerIdPager") > 0) {
            Employer employer = new EmployerTable().getRecord(Utils.getPrefLong("employerIdPager"));
            if (employer != null) {
                employerName = employer.getName();
            }
        }
        emptyTemplate.setReferences(employerName, null, null, "", null);
        templates.add(emptyTemplate);
        // Templates are fetched per employer through an employerId filter bundle, so the rows
        // follow the employer order that getAllRecords returns.
        List<Employer> employers = new EmployerTable().getAllRecords(null);
        if (employers != null) {
            for (Employer employer : employers) {
                Bundle filterBundle = new Bundle();
                filterBundle.putLong("employerId", employer.getId());
                List<JobTemplate> templatesByEmployer = new JobTemplateTable().getAllRecords(filterBundle);
                if (templatesByEmployer != null) {
                    for (JobTemplate template : templatesByEmployer) {
                        templates.add(template);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // nothing to do
    }

    @Override
    public int getCount() {
        // Covers both the state before the first refresh (null) and an empty list.
        if (templates == null || templates.size() == 0) {
            return (0);
        }
        return (templates.size());
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // The row is created before the try, so if filling it throws, a partly or wholly blank row
        // is still returned.
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.job_template_appwidget_item);

        try {
            if (templates != null && templates.size() >= position) {
                JobTemplate template = templates.get(position);
                if (template.getId() < 0) {
                    row.setTextViewText(R.id.name, App.getInstance().getString(R.string.new_shift));
                } else {
                    row.setTextViewText(R.id.name, template.getEmployerName());
                }
                // White is the background whenever the template has no shift type or its shift
                // type has no time type.
                int color = Color.WHITE;
                String shiftType = "";
                if (template.getShiftType() != null) {
                    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(App.getInstance());
                    // Uses the device's 12- or 24-hour setting, giving for example "Night 22:00";
                    // a project is then appended as "Night 22:00, Site A", or stands alone when
                    // there is no shift type.
                    shiftType = template.getShiftType().getName() + " " + timeFormat.format(template.getShiftType().getStartTime());
                    if (template.getShiftType().getTimeType() != null) {
                        color = template.getShiftType().getTimeType().getColor();
                    }
                }

                row.setInt(R.id.back, "setBackgroundColor", color);
                if (template.getProject() != null) {
                    shiftType += (shiftType.isEmpty() ? "" : ", ") + template.getProject().getName();
                }
                row.setTextViewText(R.id.shift_type, shiftType);
                if (!template.getItemNames().isEmpty()) {
                    row.setTextViewText(R.id.epd, template.getItemNames());
                } else {
                    row.setTextViewText(R.id.epd, "");
                }
                // Text colour is picked from the background's lightness so the three labels stay
                // readable on any time-type colour.
                if (ColorPickerDialog.isLightColor(color)) {
                    row.setInt(R.id.name, "setTextColor", Color.BLACK);
                    row.setInt(R.id.shift_type, "setTextColor", Color.BLACK);
                    row.setInt(R.id.epd, "setTextColor", Color.BLACK);
                } else {
                    row.setInt(R.id.name, "setTextColor", Color.WHITE);
                    row.setInt(R.id.shift_type, "setTextColor", Color.WHITE);
                    row.setInt(R.id.epd, "setTextColor", Color.WHITE);
                }

                // Extras for the tap: without a shift type the start time is the current moment
                // and the name and duration keys are omitted; without an employer the three track
                // flags are omitted, so the receiver must allow for missing keys.
                Bundle extras = new Bundle();
                extras.putLong("com.nortaria.worklog.EXTRA_ITEM_EMPLOYER_ID_TEMPLATE", template.getEmployerId());
                extras.putString("com.nortaria.worklog.EXTRA_ITEM_EMPLOYER_NAME_TEMPLATE", template.getEmployerName());
                extras.putLong("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_ID_TEMPLATE", template.getShiftTypeId());
                long startTime = Calendar.getInstance().getTimeInMillis();
                if (template.getShiftType() != null) {
                    extras.putString("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_NAME_TEMPLATE", template.getShiftType().getName());
                    extras.putLong("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_DURATION_TEMPLATE", template.getShiftType().getDuration());
                    startTime = template.getShiftType().getStartTime();
                }
                extras.putLong("com.nortaria.worklog.EXTRA_ITEM_START_TIME_TEMPLATE", startTime);
                extras.putLong("com.nortaria.worklog.EXTRA_ITEM_PROJECT_ID_TEMPLATE", template.getProjectId());
                if (template.getProject() != null) {
                    extras.putString("com.nortaria.worklog.EXTRA_ITEM_PROJECT_NAME_TEMPLATE", template.getProject().getName().toString());
                } else {
                    extras.putString("com.nortaria.worklog.EXTRA_ITEM_PROJECT_NAME_TEMPLATE", "");
                }
                extras.putString("com.nortaria.worklog.EXTRA_ITEM_COMMENT_TEMPLATE", template.getComment());
                extras.putLong("com.nortaria.worklog.EXTRA_ITEM_ID_TEMPLATE", template.getId());
                if (template.getEmployer() != null) {
                    extras.putBoolean("com.nortaria.worklog.EXTRA_TRACK_BREAKS", template.getEmployer().getTrackBreaks());
                    extras.putBoolean("com.nortaria.worklog.EXTRA_TRACK_OT", template.getEmployer().getTrackOTHours());
                    extras.putBoolean("com.nortaria.worklog.EXTRA_TRACK_AMOUNT", template.getEmployer().getTrackAmount());
                }

                Intent intent = new Intent();
                intent.putExtras(extras);

                // The fill-in intent is merged with the pending-intent template set on the
                // widget's collection, so it only adds these extras to that template.
                row.setOnClickFillInIntent(R.id.back, intent);
            }
        } catch (Exception ignored) {
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The position doubles as the id; hasStableIds is false because positions change whenever the
     * list is rebuilt.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
