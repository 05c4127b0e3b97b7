/*
 * Supplies the rows of the navigation drawer from a plain String array, choosing an icon by
 * matching each label against DrawerManager's label fields. The purchase row uses its own layout.
 * While a discount window from BillingManager is open, that row can also show the largest
 * percentage saving across the full, yearly and monthly prices, with its end date. updateItems
 * swaps the array and can refresh the list.
 */
package com.raldanex.apps.biblegallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class DrawerListAdapter extends ArrayAdapter {
    Context context;
    LayoutInflater inflater;
    String[] items;

    /**
     * The base adapter is given no list. getCount, getItem and getItemId are overridden to read
     * the items array instead.
     */
    DrawerListAdapter(Context context, String[] items) {
        super(context, R.layout.drawer_list_item);
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * With notify false, the new array is stored silently. The list is redrawn only after a later
     * notifyDataSetChanged.
     */
    public void updateItems(String[] items, boolean notify) {
        this.items = items;
        if (notify == true) {
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids change when the array is replaced.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is ignored. The purchase label
        // replaces it with the buy layout.
        View view = inflater.inflate(R.layout.drawer_list_item, parent, false);

        if (items[position].equals(DrawerManager.disableAdsLabel)) {
            view = inflater.inflate(R.layout.drawer_list_item_buy, parent, false);
        }

        TextView text = (TextView) view.findViewById(R.id.text);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);

        text.setText(items[position]);

        if (items[position] != null) {
            if (items[position].equals(DrawerManager.disableAdsLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_buy));

                // The banner is shown only when discounts are enabled and the current time lies
                // strictly between discountStart and discountEnd.
                if (BillingManager.discountDisabled == false && BillingManager.discountStart < System.currentTimeMillis() && System.currentTimeMillis() < BillingManager.discountEnd) {
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.salell);
                    TextView sale = (TextView) view.findViewById(R.id.sale);
                    TextView saleEnd = (TextView) view.findViewById(R.id.saleEnd);

                    // Saving in whole percent of the configured price. For example, a configured
                    // price of 10 and a billing price of 7 give round(300 / 10) = 30.
                    int fullPercent = Math.round((AppConfig.priceFull - BillingManager.fullPrice) * 100.0F / AppConfig.priceFull);
                    int yearPercent = Math.round((AppConfig.priceYear - BillingManager.yearPrice) * 100.0F / AppConfig.priceYear);
                    int monthPercent = Math.round((AppConfig.priceMonth - BillingManager.monthPrice) * 100.0F / AppConfig.priceMonth);
                    // The banner advertises the largest saving of the three plans. If none is
                    // above zero it stays hidden.
                    int percent = Math.max(Math.max(fullPercent, yearPercent), monthPercent);

                    if (percent > 0) {
                        ll.setVisibility(View.VISIBLE);
                        sale.setText("- " + percent + "% " + context.getResources().getString(R.string.app_promo_off));

                        String date_format = "";
                        // Formats discountEnd in the locale's short date style. If formatting
                        // throws, the label keeps only the "till" text.
                        try {
                            Date netDate = new Date(BillingManager.discountEnd);
                            date_format = DateFormat.getDateInstance(DateFormat.SHORT).format(netDate);
                        } catch (Exception ex) {
                            date_format = "";
                        }

                        saleEnd.setText(context.getResources().getString(R.string.app_promo_till) + " " + date_format);
                    }
                }

            } else if (items[position].equals(DrawerManager.shareLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_share));
            } else if (items[position].equals(DrawerManager.favoritesLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_bookmarks));
            } else if (items[position].equals(DrawerManager.readBibleLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_read));
            } else if (items[position].equals(DrawerManager.buyIkonLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_buyikon));
            } else if (items[position].equals(DrawerManager.prefsLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_prefs));
            } else if (items[position].equals(DrawerManager.aboutLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_about));
            } else if (items[position].equals(DrawerManager.exitLabel)) {
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.drawer_exit));
            }
        }

        return view;
    }
}
