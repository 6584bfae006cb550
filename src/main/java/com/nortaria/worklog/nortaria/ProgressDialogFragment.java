/*
 * Shows a progress dialog built from a custom layout whose action text is the fragment's tag, so
 * callers pass the message as the tag when showing it.
 */
package com.nortaria.worklog.nortaria;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.nortaria.worklog.R;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View progress = getActivity().getLayoutInflater().inflate(R.layout.nortaria_progress_dialog, null);
        builder.setView(progress);

        TextView actionView = progress.findViewById(R.id.action);
        // If the dialog is shown without a tag, getTag returns null and the label appears empty.
        actionView.setText(getTag());

        return builder.create();
    }
}
