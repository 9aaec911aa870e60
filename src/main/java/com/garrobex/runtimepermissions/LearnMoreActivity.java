/*
 * Displays a list of permission rationales, each row pairing a text with an icon, under a header
 * naming the app. Callers use buildIntent, which removes duplicate rationales and encodes each
 * one's icon as an enum name in two parallel string-list extras. onCreate reads those extras,
 * defaults missing icons to the app icon, checks that the lists line up and inflates one row per
 * rationale. RationaleIcon maps names to drawables, with APPLICATION standing for the app's own
 * icon.
 */
package com.garrobex.runtimepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.concierge.Resources2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Learn More activity
 *
 * Lists the supplied rationales, each shown with its icon.
 */
public class LearnMoreActivity extends Activity {

    private static String TAG = "LearnMoreActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate() is called");

        ApplicationInfo applicationInfo = getApplicationInfo();

        Intent intent = getIntent();

        ArrayList<String> rationales = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS");
        // With no rationales there is nothing to show, so the activity closes before any layout is
        // set.
        if (rationales == null || rationales.size() == 0) {
            Log.e(TAG, "Missing list of rationales");
            finish();
            return;
        }

        ArrayList<String> rationaleIcons = intent.getStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS");

        // A null or empty icon list is filled with one APPLICATION entry per rationale; for
        // example 3 rationales give [APPLICATION, APPLICATION, APPLICATION], so the size check
        // below passes.
        if(rationaleIcons == null || rationaleIcons.size() == 0) {
            Log.i(TAG, String.format("%s icon list supplied, defaulting to the application icon",
                                     rationaleIcons == null ? "No" : "Empty"));
            if(rationaleIcons == null)
                rationaleIcons = new ArrayList<>(rationales.size());

            for(int i = 0;i < rationales.size();++i)
                rationaleIcons.add(RationaleIcon.APPLICATION.toString());
        }

        // Icons pair with rationales by index, so a partial list, such as 3 rationales with 2
        // icons, closes the activity instead of guessing.
        if (rationales.size() != rationaleIcons.size()) {
            Log.e(TAG, String.format("Mismatch between length of supplied rationales (%d) "
                                     + "and icons (%d)",
                                     rationales.size(),
                                     rationaleIcons.size()));
            finish();
            return;
        }


        setContentView(Resources2.Layouts.apiconcierge_learn_more_activity);

        TextView textView = (TextView) findViewById(Resources2.Ids.apiconcierge_learn_more_activity_message);

        // The plural form is picked by rationale count, the app label fills its format argument,
        // and the result is parsed as HTML.
        textView.setText(Html.fromHtml(
                String.format(getResources().getQuantityString(Resources2.Messages.apiconcierge_learn_more_message,
                                                               rationales.size()),
                              getString(applicationInfo.labelRes))));

        LinearLayout linearLayout;
        linearLayout =
            (LinearLayout) findViewById(Resources2.Ids.apiconcierge_learn_more_activity_rationale_layout);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Used for any row whose icon name is null, unknown or resolves to 0.
        Integer defaultIconResId = getApplicationInfo().icon;

        // One content description, built from the app label, is shared by every row's icon.
        String contentDescription =
                String.format(getString(Resources2.Strings.apiconcierge_learn_more_rationale_icon_content_description),
                              getString(getApplicationInfo().labelRes));

        for (int i = 0; i < rationales.size(); ++i) {
            String rationale = rationales.get(i);
            String rationaleIcon = rationaleIcons.get(i);
            Log.v(TAG, String.format("onCreate: rationale (%s), icon (%s)", rationale, rationaleIcon));

            Integer iconResId = defaultIconResId;

            // A null name, which buildIntent produces for a null icon, keeps the default; valueOf
            // throws IllegalArgumentException for an unknown name, and the catch logs it and keeps
            // the default.
            if(rationaleIcon != null) {
                try {
                    RationaleIcon icon = RationaleIcon.valueOf(rationaleIcon);

                    Integer id = icon.getIconResId();
                    // APPLICATION carries 0, so it falls through to the app icon here.
                    if(id != null && id != 0)
                        iconResId = id;
                }
                catch(RuntimeException e) {
                    Log.w(TAG, String.format("Supplied with invalid icon name (%s) for rationale (%s)",
                                             rationaleIcon,
                                             rationale));
                }
            }

            // Each row is inflated with no parent and then appended to linearLayout, so rows
            // appear in list order.
            View view = inflater.inflate(Resources2.Layouts.apiconcierge_rationale_row, null);

            ImageView imageView =
                (ImageView) view.findViewById(Resources2.Ids.apiconcierge_learn_more_rationale_icon);

            imageView.setImageResource(iconResId);
            imageView.setContentDescription(contentDescription);
            textView = (TextView) view.findViewById(Resources2.Ids.apiconcierge_learn_more_rationale_message);
            textView.setText(rationale);

            linearLayout.addView(view);
        }
    }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
             // The Up/home action simply finishes this activity.
             case android.R.id.home:
                 finish();
                 return true;
         }
         return super.onOptionsItemSelected(item);
     }

    /**
     * Both lists are read by index, so rationaleIcons needs at least as many entries as
     * rationales. Duplicate rationales collapse to their first occurrence, keep its order and keep
     * its icon; for example [A, B, A] with icons [PHONE, SMS, CALENDAR] gives rationales [A, B]
     * and icon names ["PHONE", "SMS"].
     */
    public static Intent buildIntent(Context applicationContext, ArrayList<String> rationales, ArrayList<RationaleIcon> rationaleIcons) {
        HashMap<String, RationaleIcon> firstIconByRationale = new LinkedHashMap<>();

        for(int i = 0; i < rationales.size(); ++i) {
            final String rationale = rationales.get(i);
            final RationaleIcon rationaleIcon = rationaleIcons.get(i);

            if(!firstIconByRationale.containsKey(rationale))
                firstIconByRationale.put(rationale, rationaleIcon);
        }

        // LinkedHashSet drops repeats but keeps first-seen order, the same order as the keys of
        // firstIconByRationale.
        ArrayList<String> uniqueRationales = new ArrayList<>(new LinkedHashSet<>(rationales));
        ArrayList<String> iconNames = new ArrayList<>(uniqueRationales.size());

        for(String rationale : uniqueRationales) {
            final RationaleIcon rationaleIcon = firstIconByRationale.get(rationale);
            // A null icon becomes a null name, which onCreate treats as the default app icon.
            final String icon = rationaleIcon != null ? rationaleIcon.toString() : null;

            iconNames.add(icon);

            Log.v(TAG, String.format("buildIntent: rationale (%s), icon (%s)", rationale, icon));
        }

        Intent activityIntent = new Intent(applicationContext, LearnMoreActivity.class);

        activityIntent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_STRINGS", uniqueRationales);
        activityIntent.putStringArrayListExtra("com.garrobex.intent.extra.EXTRA_RATIONALE_ICONS", iconNames);

        return activityIntent;
    }

    /**
     * Constants cross the intent by name and are resolved back with valueOf in onCreate, so a
     * constant's name is part of what callers send.
     */
    public enum RationaleIcon {
        /**
         * 0 marks "no drawable"; onCreate substitutes the application icon for it.
         */
        APPLICATION(0),

        ACCOUNT(Resources2.Drawables.apiconcierge_account_icon),
        ATTACHMENTS(Resources2.Drawables.apiconcierge_attachments_icon),
        CALENDAR(Resources2.Drawables.apiconcierge_calendar_icon),
        CONTACTS(Resources2.Drawables.apiconcierge_contacts_icon),
        HUB(Resources2.Drawables.apiconcierge_hub_icon),
        LOCATION(Resources2.Drawables.apiconcierge_location_icon),
        NOTES(Resources2.Drawables.apiconcierge_notes_icon),
        PHONE(Resources2.Drawables.apiconcierge_phone_icon),
        STORAGE(Resources2.Drawables.apiconcierge_sd_icon),
        TASK(Resources2.Drawables.apiconcierge_task_icon),
        DOZE(Resources2.Drawables.apiconcierge_battery_tradeoff_icon),
        SMS(Resources2.Drawables.apiconcierge_text_icon);

        final Integer iconResId;

        RationaleIcon(Integer iconResId) {
            this.iconResId = iconResId;
        }

        Integer getIconResId() {
            return iconResId;
        }
    }
}
