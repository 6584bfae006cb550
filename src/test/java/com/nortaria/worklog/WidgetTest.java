/*
 * Checks the home-screen widget, both its list and its tap handling. One test adds an employer and
 * a template, then asks the service's factory for its rows and checks their text and colours. The
 * other calls the provider's onReceive with a hand-made tap intent and reads which activity was
 * started. The result depends on the trial state kept in preferences and on the billing stub,
 * which owns nothing.
 */
package com.nortaria.worklog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.nortaria.worklog.database.EmployerTable;
import com.nortaria.worklog.database.JobTemplateTable;
import com.nortaria.worklog.employers.Employer;
import com.nortaria.worklog.job_templates.JobTemplate;
import com.nortaria.worklog.job_templates.StDurationActivity;
import com.nortaria.worklog.nortaria.ColorPickerDialog;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseActivity;
import com.nortaria.worklog.purchase.PurchaseChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.nortaria.worklog.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * The application context is used to turn RemoteViews into real views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void factoryListsNewShiftThenEachTemplate() {
        new EmployerTable().add(new Employer("Acme", null, true, true, false, 0));
        // The employer added first is taken to get id 1, and saving it as employerIdPager makes it
        // the current employer.
        Utils.saveLongPref("employerIdPager", 1);
        // employer 1, the seeded day shift (id 1, 08:00, day time type), no project
        new JobTemplateTable().add(new JobTemplate(1, 1, 0, "early", 0));

        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TemplateRemoteViewsService.class)
                .onGetViewFactory(new Intent());
        // onDataSetChanged loads the rows; 2 is the fixed new-shift row plus the one template.
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());

        // apply inflates the RemoteViews under a throwaway parent, so their views can be read.
        View first = factory.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals(context.getString(R.string.new_shift), text(first, R.id.name));
        assertEquals(Color.WHITE, ((ColorDrawable) first.findViewById(R.id.back).getBackground()).getColor());

        View second = factory.getViewAt(1).apply(context, new FrameLayout(context));
        assertEquals("Acme", text(second, R.id.name));
        // startsWith, since more text may follow the type name and start time.
        assertTrue(text(second, R.id.shift_type).startsWith(context.getString(R.string.shift_type_day) + " 8:00"));
        assertEquals(ColorPickerDialog.GREEN_100, ((ColorDrawable) second.findViewById(R.id.back).getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) second.findViewById(R.id.name)).getCurrentTextColor());
    }

    private static Intent tap(long templateId) {
        // The intent a widget tap sends: the template id, employer 1, and a shift length of 540
        // minutes (9 h).
        Intent tap = new Intent("com.nortaria.worklog.TOUCH_ACTION_TEMPLATE");
        tap.putExtra("com.nortaria.worklog.EXTRA_ITEM_ID_TEMPLATE", templateId);
        tap.putExtra("com.nortaria.worklog.EXTRA_ITEM_EMPLOYER_ID_TEMPLATE", 1L);
        tap.putExtra("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_DURATION_TEMPLATE", 540L);
        return tap;
    }

    @Test
    public void tapOpensQuickCopyInsideTrialAndPurchaseAfterIt() {
        TemplateAppWidgetProvider provider = new TemplateAppWidgetProvider();
        // onReceive is called directly, and the activity it starts is recorded by the
        // application's shadow.
        provider.onReceive(context, tap(5));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StDurationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("widgetCopy", false));
        assertEquals(1L, next.getLongExtra("employerId", 0));
        assertEquals(540L, next.getLongExtra("shiftTypeDuration", 0));

        // the "new shift" row (id -1) gets an 8-hour shift
        provider.onReceive(context, tap(-1));
        // A template id of -1 replaces the 540 in the intent with 480.
        assertEquals(480L, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getLongExtra("shiftTypeDuration", 0));

        // 40 days after the first start, without a plan
        Utils.saveLongPref("onoDatum", System.currentTimeMillis() - 40L * 86400000L);
        new PurchaseChecker().initTrialStart();
        provider.onReceive(context, tap(5));
        // With the trial over and nothing owned, the same tap opens PurchaseActivity instead.
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
