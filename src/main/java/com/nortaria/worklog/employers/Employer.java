/*
 * Holds one employer's name and id, kept in NamedEntity, plus a photo URI and three flags choosing
 * whether breaks, overtime hours and amounts are tracked.
 */
package com.nortaria.worklog.employers;

import android.net.Uri;

import com.nortaria.worklog.nortaria.NamedEntity;

public class Employer extends NamedEntity
{
    public Employer(String name, Uri photoUri, boolean trackBreaks, boolean trackOTHours, boolean trackAmount, long id)
    {
        this.name = name;
        this.photoUri = photoUri;
        this.id = id;

        this.trackBreaks = trackBreaks;
        this.trackOTHours = trackOTHours;
        this.trackAmount = trackAmount;
    }

    /**
     * May be null or Uri.EMPTY; EmployerAdapter then shows a default person icon.
     */
    private Uri photoUri;
    private boolean trackBreaks;
    private boolean trackOTHours;
    private boolean trackAmount;

    public Uri getPhotoUri() {return photoUri;}

    public boolean getTrackBreaks() { return trackBreaks; }

    public boolean getTrackOTHours() { return trackOTHours; }

    public boolean getTrackAmount() { return trackAmount; }
}
