package com.melterex.crookcatcher.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melterex.crookcatcher.R;

/**
 * Setup page for the number of failed unlock attempts, stored as a string under key_failsnum.
 */
public class SetupAttemptsLimitFragment extends BaseSetupFragment {

    private SharedPreferences preferences;

    private int attemptsLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.setup_4_attempts, container, false);

        preferences = i().getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE);
        // The preference holds a string, and "3" is the default. A value that is not numeric
        // throws NumberFormatException here.
        attemptsLimit = Integer.valueOf(preferences.getString("key_failsnum", "3"));

        showAttemptsCount(attemptsLimit);

        rootView.findViewById(R.id.setup_attempts_limit_preference).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttemptsMenu();
            }
        });

        rootView.findViewById(R.id.setup_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) i()).goToPreviousPage();
            }
        });

        rootView.findViewById(R.id.setup_nav_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetupActivity) i()).goToNextPage();
            }
        });

        return rootView;
    }

    private void showAttemptsMenu() {
        final PopupMenu popupMenu = new PopupMenu(i(), rootView.findViewById(R.id.setup_attempts_limit_preference), Gravity.TOP);
        Menu menu = popupMenu.a();

        String[] names = j().getStringArray(R.array.numberOfUnlockAttemptsNames);
        final String[] values = j().getStringArray(R.array.numberOfUnlockAttemptsValues);

        // The menu item id is the array index, so the names and values arrays must be the same
        // length and in the same order.
        for (int i = 0; i < names.length; i++) {
            MenuItem menuItem = menu.add(1, i, 0, names[i]);
            // The current value is matched as a string, so "3" matches 3 but "03" does not.
            menuItem.setChecked(values[i].equals(String.valueOf(attemptsLimit)));
        }
        // Exclusive checkable group: at most one item shows as selected.
        menu.setGroupCheckable(1, true, true);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popupMenu.c();

                // The id is used as an index back into values, which relies on ids being assigned
                // 0..n-1 above.
                int newValue = Integer.parseInt(values[item.getItemId()]);
                attemptsLimit = newValue;
                showAttemptsCount(attemptsLimit);

                saveAttemptsLimit(newValue);

                return true;
            }
        });

        popupMenu.b();
    }

    private void showAttemptsCount(int attemptsLimit) {
        TextView countTextView = (TextView) rootView.findViewById(R.id.tv_number);

        if (countTextView != null) {
            countTextView.setText(String.valueOf(attemptsLimit));
        }
    }

    private void saveAttemptsLimit(int newValue) {
        // Saved as a string to keep the same type that the read in onCreateView expects.
        preferences.edit().putString("key_failsnum", String.valueOf(newValue)).apply();
    }
}
