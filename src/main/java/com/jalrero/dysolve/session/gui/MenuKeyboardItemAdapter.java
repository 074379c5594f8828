/*
 * Supplies the keyboard menu rows to a list-type view: each position gets a horizontal row with an
 * icon and a label taken from two parallel arrays at the same index. A new row is built on every
 * getView call and convertView is not reused. getItem returns null and getItemId returns 0, so the
 * position is the only thing that identifies a row.
 */
package com.jalrero.dysolve.session.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrero.dysolve.R;

class MenuKeyboardItemAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Parallel to menuImages; getCount uses menuImages.length, so this array must have at least as
     * many entries (both have nine).
     */
    private String[] menuLabels = {
            "Greek", "Functions", "Library", "Riemann Integral", "Limit of a function", "create Variable", "create Function", "create Vector", "create Matrix"
    };
    private Integer[] menuImages = {
            R.drawable.keyboard_menu_greek, R.drawable.keyboard_menu_functions, R.drawable.keyboard_menu_view_library, R.drawable.keyboard_menu_riemann_integral, R.drawable.keyboard_menu_function_limit, R.drawable.keyboard_menu_create_variable, R.drawable.keyboard_menu_create_function, R.drawable.keyboard_menu_create_vector, R.drawable.keyboard_menu_create_matrix
    };

    MenuKeyboardItemAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        // The row count comes from the image array alone.
        return menuImages.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout menuItem = new LinearLayout(mContext);          //новый элемент шаблон всего меню
        // Height is 80 raw pixels, not density-scaled; the 80x80 icon therefore fills the row's
        // height.
        menuItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 80));
        menuItem.setOrientation(LinearLayout.HORIZONTAL);
        menuItem.setBackgroundResource(R.drawable.menu_keyboard_item);

        ImageView image = new ImageView(mContext);                          //новый элемент иконка из шаблона
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(80, 80);
        image.setLayoutParams(imageParams);
        image.setImageResource(menuImages[position]);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        menuItem.addView(image);

        TextView title = new TextView(mContext);                            //новый элемент заголовок из шаблона
        // The label fills the width left after the icon, and the vertical centring aligns it with
        // the icon.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        title.setText(menuLabels[position]);
        title.setPadding(10, 0, 10, 0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.ITALIC);
        title.setTextColor(Color.BLACK);
        menuItem.addView(title);

        return menuItem;
    }
}
