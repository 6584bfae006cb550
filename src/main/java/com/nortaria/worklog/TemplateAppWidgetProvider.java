/*
 * Home-screen widget that lists job templates and turns a tap on one into a prefilled job entry
 * screen. onUpdate points each widget's list at TemplateRemoteViewsService and installs a
 * broadcast template for item taps. onReceive catches that custom touch action and copies the
 * template's extras into an intent for StDurationActivity. It opens that screen only when
 * PurchaseChecker grants access, and otherwise opens the purchase screen. sendUpdateBroadcast lets
 * other code force a redraw of every placed widget.
 */
package com.nortaria.worklog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nortaria.worklog.job_templates.StDurationActivity;
import com.nortaria.worklog.nortaria.Utils;
import com.nortaria.worklog.purchase.PurchaseActivity;
import com.nortaria.worklog.purchase.PurchaseChecker;

public class TemplateAppWidgetProvider extends AppWidgetProvider
{
    /**
     * Sends an explicit update broadcast carrying all current widget ids, which makes the
     * framework call onUpdate for them. It depends on App.getInstance being set, and any failure
     * is ignored.
     */
    public static void sendUpdateBroadcast()
    {
        try
        {
            Intent intent = new Intent(App.getInstance(), TemplateAppWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] appWidgetIds = AppWidgetManager.getInstance(App.getInstance())
                    .getAppWidgetIds(new ComponentName(App.getInstance(), TemplateAppWidgetProvider.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            App.getInstance().sendBroadcast(intent);
        }
        catch (Exception ignored){}
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("com.nortaria.worklog.TOUCH_ACTION_TEMPLATE"))
        {
            try
            {
                // Missing long extras default to 0. The boolean flags default to true for breaks
                // and overtime and to false for amount, so a partial intent still opens the
                // screen.
                long jobTemplateId=intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_ID_TEMPLATE", 0);

                Intent detailIntent = new Intent(App.getInstance(), StDurationActivity.class);
                detailIntent.putExtra("widgetCopy", true);
                detailIntent.putExtra("employerId", intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_EMPLOYER_ID_TEMPLATE", 0));
                detailIntent.putExtra("shiftTypeId", intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_ID_TEMPLATE", 0));
                detailIntent.putExtra("employerName", intent.getStringExtra("com.nortaria.worklog.EXTRA_ITEM_EMPLOYER_NAME_TEMPLATE"));
                detailIntent.putExtra("shiftTypeName", intent.getStringExtra("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_NAME_TEMPLATE"));
                detailIntent.putExtra("startTime", intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_START_TIME_TEMPLATE", 0));
                detailIntent.putExtra("shiftTypeDuration", intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_SHIFT_TYPE_DURATION_TEMPLATE", 0));
                detailIntent.putExtra("projectId", intent.getLongExtra("com.nortaria.worklog.EXTRA_ITEM_PROJECT_ID_TEMPLATE", 0));
                detailIntent.putExtra("projectName", intent.getStringExtra("com.nortaria.worklog.EXTRA_ITEM_PROJECT_NAME_TEMPLATE"));
                detailIntent.putExtra("comment", intent.getStringExtra("com.nortaria.worklog.EXTRA_ITEM_COMMENT_TEMPLATE"));
                detailIntent.putExtra("id", jobTemplateId);
                detailIntent.putExtra("employerTrackBreaks", intent.getBooleanExtra("com.nortaria.worklog.EXTRA_TRACK_BREAKS", true));
                detailIntent.putExtra("employerTrackOTHours", intent.getBooleanExtra("com.nortaria.worklog.EXTRA_TRACK_OT", true));
                detailIntent.putExtra("employerTrackAmount", intent.getBooleanExtra("com.nortaria.worklog.EXTRA_TRACK_AMOUNT", false));

                // A negative template id replaces the copied shiftTypeDuration with 480 (8*60).
                if(jobTemplateId<0)
                    detailIntent.putExtra("shiftTypeDuration", 8*60L);

                if(new PurchaseChecker().hasAccess())
                {
                    // NEW_TASK is needed because the activity is started from the application
                    // context, not from an activity.
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(detailIntent);
                }
                else
                {
                    Intent intentMainActivity = new Intent(App.getInstance(), PurchaseActivity.class);
                    intentMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getInstance().startActivity(intentMainActivity);
                    // Returning here skips super.onReceive on the purchase path. The success path
                    // and every other action fall through to it.
                    return;
                }
            }
            catch (Exception ignored){}
        }
        // Handing other actions to the base class is what dispatches standard widget broadcasts,
        // such as updates, to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int i=0; i<appWidgetIds.length; i++)
        {
            int appWidgetId = appWidgetIds[i];
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tracker_appwidget);
            try
            {
                // The widget id travels in this intent to the service, which passes the intent on
                // to the list factory.
                Intent remoteAdapterIntent = new Intent(context, TemplateRemoteViewsService.class);
                remoteAdapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                remoteViews.setRemoteAdapter(R.id.template_list, remoteAdapterIntent);

                Intent touchIntent = new Intent(context, TemplateAppWidgetProvider.class);
                touchIntent.setAction("com.nortaria.worklog.TOUCH_ACTION_TEMPLATE");
                touchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one
                // PendingIntent, whose widget id extra ends up holding the last loop value. Taps
                // on list items broadcast through this template back to onReceive.
                PendingIntent touchPendingIntent = PendingIntent.getBroadcast(context, 0, touchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setPendingIntentTemplate(R.id.template_list, touchPendingIntent);

                // Asks the list to reload its data from the factory, alongside pushing the new
                // views.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.template_list);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }
            catch (Exception ex)
            {
                // A failure on one widget is logged, and the loop moves on to the next.
                Utils.logError("TemplateAppWidgetProvider", ex);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
