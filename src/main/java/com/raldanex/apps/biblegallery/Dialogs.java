/*
 * Builds and shows the app's modal dialogs: a localized promotion for another app, a time-limited
 * announcement, a file info sheet, a rate-the-app prompt and an update prompt. The promotion and
 * announcement take their text and image URLs from state objects held in main. Several dialogs
 * record when they appeared, and what the user chose, in static AppPrefs fields that decide
 * whether they come back. Every dialog except the info sheet is shown only while main.resumed is
 * true. Their AppPrefs bookkeeping still runs when the dialog stays hidden.
 */
package com.raldanex.apps.biblegallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Random;

public class Dialogs {
    /**
     * Shows the promotion described by main.savedState, with its name, HTML description, icon and
     * three screenshots.
     */
    public static void showCrossPromo() {
        // Both values are recorded before the main.resumed check, so the promotion counts as shown
        // even when the dialog is never displayed.
        AppPrefs.lastShowCrossDate = System.currentTimeMillis();
        AppPrefs.lastShowedCrossId = main.savedState.id;

        // Uppercases the device language so a locale such as "pt" matches "PT". Any language other
        // than the four listed keeps the default fields.
        String language = Locale.getDefault().getLanguage().toUpperCase();
        String name = main.savedState.appName;
        String description = main.savedState.description;

        if (language.equals("PT")) {
            name = main.savedState.appNamePt;
            description = main.savedState.descriptionPt;
        } else if (language.equals("ES")) {
            name = main.savedState.appNameEs;
            description = main.savedState.descriptionEs;
        } else if (language.equals("FR")) {
            name = main.savedState.appNameFr;
            description = main.savedState.descriptionFr;
        } else if (language.equals("RU")) {
            name = main.savedState.appNameRu;
            description = main.savedState.descriptionRu;
        }

        // A localized field that is null or empty falls back to the default one, so a partial
        // translation still shows text. The name and the description fall back independently.
        if (name == null || name.equals("")) {
            name = main.savedState.appName;
        }

        if (description == null || description.equals("")) {
            description = main.savedState.description;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(main.appContext);
        LayoutInflater layoutInflater = LayoutInflater.from(main.appContext);
        View dialogView = layoutInflater.inflate(R.layout.alerts_cross, null);
        alert.setView(dialogView);
        alert.setCancelable(true);
        alert.setTitle(name);
        alert.setInverseBackgroundForced(true);

        TextView appText = (TextView) dialogView.findViewById(R.id.app);
        TextView descriptionText = (TextView) dialogView.findViewById(R.id.description);
        ImageView iconView = (ImageView) dialogView.findViewById(R.id.icon);
        ImageView screen1View = (ImageView) dialogView.findViewById(R.id.screen1);
        ImageView screen2View = (ImageView) dialogView.findViewById(R.id.screen2);
        ImageView screen3View = (ImageView) dialogView.findViewById(R.id.screen3);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

        appText.setText(name);

        // The one-argument Html.fromHtml is deprecated from API 24 (N), which adds the flags
        // overload. Both branches render the same legacy HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descriptionText.setText(Html.fromHtml(description));
        }

        // Set up the buttons
        alert.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click is recorded whether or not the checkbox is ticked; the checkbox only
                // controls dontShowCross.
                AppPrefs.crossSuccessfulClick = true;

                // The opt-out is stored only through a button press. Cancelling with back or an
                // outside tap leaves dontShowCross unchanged.
                if (checkBox.isChecked()) {
                    AppPrefs.dontShowCross = true;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(main.savedState.storeUrl));
                main.appContext.startActivity(intent);
            }
        }).setNegativeButton(R.string.app_item_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    AppPrefs.dontShowCross = true;
                }
            }
        });

        final AlertDialog dialog = alert.create();

        // Picasso loads each image asynchronously into its view after the dialog is created, so
        // the dialog may appear before the images arrive.
        Picasso.get().load(main.savedState.iconUrl).into(iconView);
        Picasso.get().load(main.savedState.screen1Url).into(screen1View);
        Picasso.get().load(main.savedState.screen2Url).into(screen2View);
        Picasso.get().load(main.savedState.screen3Url).into(screen3View);

        if (main.resumed) {
            dialog.show();
        }
    }

    /**
     * Shows a one-time announcement from main.displayState. Returns true only when it takes the
     * showing branch, which also happens when the dialog stays hidden because the app is not
     * resumed.
     */
    public static boolean showDeveloperAlert() {
        // The announcement needs a nonzero id and a non-null, non-empty default title and text.
        // The defaults are required because localized fields fall back to them.
        if (main.displayState != null && main.displayState.id != 0 && main.displayState.text != null &&
                !main.displayState.text.equals("") && main.displayState.title != null && !main.displayState.title.equals("")) {

            // Both bounds are strict, so the announcement is skipped at exactly startTime or
            // endTime.
            if (main.displayState.startTime < System.currentTimeMillis() && System.currentTimeMillis() < main.displayState.endTime) {
                // Each id is shown at most once. Storing the id here, before the dialog is shown,
                // makes a later call with the same id return false.
                if (AppPrefs.lastShowedDeveloperId != main.displayState.id) {
                    AppPrefs.lastShowedDeveloperId = main.displayState.id;
                    AppPrefs.lastShowDeveloperDate = System.currentTimeMillis();

                    // The language selection and the fallback to defaults work as in
                    // showCrossPromo, for example "ru" becomes "RU" and picks titleRu and textRu.
                    String language = Locale.getDefault().getLanguage().toUpperCase();
                    String name = main.displayState.title;
                    String text = main.displayState.text;

                    if (language.equals("PT")) {
                        name = main.displayState.titlePt;
                        text = main.displayState.textPt;
                    } else if (language.equals("ES")) {
                        name = main.displayState.titleEs;
                        text = main.displayState.textEs;
                    } else if (language.equals("FR")) {
                        name = main.displayState.titleFr;
                        text = main.displayState.textFr;
                    } else if (language.equals("RU")) {
                        name = main.displayState.titleRu;
                        text = main.displayState.textRu;
                    }

                    if (name == null || name.equals("")) {
                        name = main.displayState.title;
                    }

                    if (text == null || text.equals("")) {
                        text = main.displayState.text;
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(main.appContext);
                    LayoutInflater layoutInflater = LayoutInflater.from(main.appContext);
                    View dialogView = layoutInflater.inflate(R.layout.alerts_developer_alert, null);
                    alert.setView(dialogView);
                    alert.setCancelable(true);
                    alert.setTitle(name);
                    alert.setInverseBackgroundForced(true);

                    TextView textView = (TextView) dialogView.findViewById(R.id.text);
                    TextView linkView = (TextView) dialogView.findViewById(R.id.link);
                    ImageView imageView = (ImageView) dialogView.findViewById(R.id.image);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        textView.setText(Html.fromHtml(text));
                    }

                    // The link row is filled only when a link is given. Linkify turns web URLs in
                    // it into tappable spans.
                    if (main.displayState.link != null && !main.displayState.link.equals("")) {
                        linkView.setText(main.displayState.link);
                        Linkify.addLinks(linkView, Linkify.WEB_URLS);
                    }

                    // The image view is made visible, and a load started, only when an image URL
                    // is present.
                    if (main.displayState.imageUrl != null && !main.displayState.imageUrl.equals("")) {
                        imageView.setVisibility(View.VISIBLE);
                        Picasso.get().load(main.displayState.imageUrl).into(imageView);
                    }

                    // Set up the buttons
                    alert.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    final AlertDialog dialog = alert.create();

                    if (main.resumed) {
                        dialog.show();
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Shows a non-cancellable-by-default info sheet built on the caller's context, with no
     * main.resumed check.
     */
    public static void showInfoDialog(final Context context, final String name, final String author, final String date,
                                      final String size, final String type, final String location, final String biblelocation) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.alerts_info, null);
        alert.setView(dialogView);
        alert.setTitle(context.getString(R.string.app_item_info));
        alert.setInverseBackgroundForced(true);

        TextView nameText = (TextView) dialogView.findViewById(R.id.name);
        TextView authorText = (TextView) dialogView.findViewById(R.id.author);
        TextView dateText = (TextView) dialogView.findViewById(R.id.date);
        TextView sizeText = (TextView) dialogView.findViewById(R.id.size);
        TextView typeText = (TextView) dialogView.findViewById(R.id.type);
        TextView locationText = (TextView) dialogView.findViewById(R.id.location);
        TextView bibleLocationText = (TextView) dialogView.findViewById(R.id.bible_location);

        // Each null argument shows the localized "not available" string. An empty string is shown
        // as it is.
        if (name != null) {
            nameText.setText(name);
        } else {
            nameText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (author != null) {
            authorText.setText(author);
        } else {
            authorText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (date != null) {
            dateText.setText(date);
        } else {
            dateText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (size != null) {
            sizeText.setText(size);
        } else {
            sizeText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (type != null) {
            typeText.setText(type);
        } else {
            typeText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (location != null) {
            locationText.setText(location);
        } else {
            locationText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        if (biblelocation != null) {
            bibleLocationText.setText(biblelocation);
        } else {
            bibleLocationText.setText(context.getResources().getString(R.string.app_item_not_available));
        }

        final AlertDialog dialog = alert.create();
        dialog.show();
    }

    /**
     * Decides whether to show the rate-the-app prompt and shows it, returning true when the prompt
     * branch is taken. With manual true the launch counter is ignored, and the counter and delta
     * are left as they are.
     */
    public static boolean showPromoDialog(final Context context, boolean manual) {
        boolean result = false;
        // After a successful rating click, automatic prompts stop. They start again only when the
        // launch counter passes 70, which resets the counter, the delta and the click flag.
        if (AppPrefs.rateusSuccessfulClick && !manual) {
            if (AppPrefs.rateusLaunchCounter > 70) {
                AppPrefs.rateusLaunchCounter = 0;
                AppPrefs.rateusLaunchDelta = 0;
                AppPrefs.rateusSuccessfulClick = false;
            }
        } else if ((AppPrefs.rateusLaunchCounter >= AppPrefs.rateusLaunchDelta) || manual) {
            AppPrefs.lastShowRateusDate = System.currentTimeMillis();
            result = true;

            Random rand = new Random();
            // nextInt(10) gives 0 to 9, so the next threshold set below is 14 to 23 launches. For
            // example, a draw of 5 gives 19.
            int newDelta = rand.nextInt(10);
            // nextInt(3) gives 0, 1 or 2, and the switch covers each of them, so promoText is
            // always replaced by one of three HTML texts.
            int promoVariant = rand.nextInt(3);

            String promoText = "";

            switch (promoVariant) {
                case 0:
                    promoText = context.getResources().getString(R.string.app_html_promotext1);
                    break;
                case 1:
                    promoText = context.getResources().getString(R.string.app_html_promotext2);
                    break;
                case 2:
                    promoText = context.getResources().getString(R.string.app_html_promotext3);
                    break;
            }

            // Only an automatic prompt restarts the count, so opening the prompt by hand does not
            // delay the next automatic one.
            if (manual == false) {
                AppPrefs.rateusLaunchCounter = 0;
                AppPrefs.rateusLaunchDelta = 14 + newDelta;
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View dialogView = layoutInflater.inflate(R.layout.alerts_promo, null);
            alert.setView(dialogView);
            alert.setCancelable(true);
            alert.setTitle(context.getResources().getString(R.string.app_item_rateus));
            alert.setInverseBackgroundForced(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((TextView) dialogView.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ((TextView) dialogView.findViewById(R.id.promo_text)).setText(Html.fromHtml(promoText));
            }

            ((TextView) dialogView.findViewById(R.id.promo_text)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) dialogView.findViewById(R.id.promo_text)).setLinksClickable(true);

            // Set up the buttons
            alert.setPositiveButton(R.string.app_item_rateus, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppPrefs.rateusSuccessfulClick = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery"));
                    context.startActivity(intent);
                }
            }).setNegativeButton(R.string.app_item_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            // The dialog is created before the layout click listener so that the listener can
            // capture it and dismiss it.
            final AlertDialog dialog = alert.create();

            ((LinearLayout) dialogView.findViewById(R.id.ll_clickable)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppPrefs.rateusSuccessfulClick = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery"));
                    context.startActivity(intent);
                    dialog.dismiss();
                }
            });

            if (main.resumed) {
                dialog.show();
            }
        }

        // True also when manual is true, and also when the dialog was built but not shown because
        // main.resumed was false.
        return result;
    }

    /**
     * Prompts the user to open the store page for an update.
     */
    public static void showUpdateDialog() {
        // The date is recorded even if the dialog ends up hidden because main.resumed is false.
        AppPrefs.lastShowUpdateDate = System.currentTimeMillis();

        AlertDialog.Builder alert = new AlertDialog.Builder(main.appContext);
        LayoutInflater layoutInflater = LayoutInflater.from(main.appContext);
        View dialogView = layoutInflater.inflate(R.layout.alerts_update, null);
        alert.setView(dialogView);
        alert.setCancelable(true);
        alert.setTitle(main.appContext.getResources().getString(R.string.app_update_title));
        alert.setInverseBackgroundForced(true);

        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.checkBox);

        // Set up the buttons
        alert.setPositiveButton(R.string.app_item_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Either button honours the checkbox, but only the OK button opens the store page.
                // Back or an outside tap records nothing.
                if (checkBox.isChecked()) {
                    AppPrefs.dontShowUpdate = true;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.raldanex.apps.biblegallery"));
                main.appContext.startActivity(intent);
            }
        }).setNegativeButton(R.string.app_item_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (checkBox.isChecked()) {
                    AppPrefs.dontShowUpdate = true;
                }
            }
        });

        final AlertDialog dialog = alert.create();

        if (main.resumed) {
            dialog.show();
        }
    }
}
