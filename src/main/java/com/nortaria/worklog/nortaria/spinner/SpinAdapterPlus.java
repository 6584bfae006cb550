/*
 * Backs a spinner with a list of strings, inflating the given layout for each row and writing the
 * text into its spinTextView. The closed spinner view treats position 9 specially. Instead of the
 * list string, it shows the range passed to setRange as two locale-formatted dates on separate
 * lines, in a smaller text size. The dropdown rows always show the plain strings.
 */
package com.nortaria.worklog.nortaria.spinner;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nortaria.worklog.App;
import com.nortaria.worklog.R;

import java.util.ArrayList;

public class SpinAdapterPlus extends ArrayAdapter<String> {
    private Context context;
    private ArrayList<String> values;
    private int layoutId;
    private long startDate;
    private long endDate;

    /**
     * textViewResourceId is used as a whole row layout, not a TextView id, so that layout must
     * contain R.id.spinTextView.
     */
    public SpinAdapterPlus(Context context, int textViewResourceId,
                           ArrayList<String> values) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        this.layoutId = textViewResourceId;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        // Reuses convertView when one is given. Inflating with no parent means the root's layout
        // params are not applied.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    layoutId, null);
        TextView label = (TextView) convertView.findViewById(R.id.spinTextView);
        label.setText(values.get(position));

        return convertView;
    }

    @Override
    public String getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(
                    layoutId, null);
        TextView label = (TextView) convertView.findViewById(R.id.spinTextView);
        // Only the selected-item view at index 9 shows the date range. The dropdown still shows
        // values.get(9) for the same row.
        if (position == 9) {
            String mStartDate = DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(startDate);
            String mEndDate = DateFormat.getDateFormat(App.getInstance().getApplicationContext()).format(endDate);
            String label_text = mStartDate + "\n" + mEndDate;
            label.setText(label_text);
            label.setTextSize(16);
        } else
            label.setText(values.get(position));

        return convertView;
    }

    /**
     * Both values are millisecond timestamps that java.text.DateFormat formats in getView. They
     * stay 0 until this is called. This method only stores them, and the label changes the next
     * time getView runs.
     */
    public void setRange(long mStartDate, long mEndDate) {
        startDate = mStartDate;
        endDate = mEndDate;
    }
}
