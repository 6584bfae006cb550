/*
 * Supplies the widget list's item views by creating a TemplateRemoteViewsFactory from the
 * application context and the request intent.
 */
package com.nortaria.worklog;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class TemplateRemoteViewsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new TemplateRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
