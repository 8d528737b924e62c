package com.melrinia.tools.calendar.ui.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.melrinia.tools.calendar.R;
import com.melrinia.tools.calendar.ui.UcBaseActivity;

/**
 * Hosts SettingsFragment below a toolbar whose navigation icon closes the screen. The result code
 * set by the fragment goes back to the caller.
 */
public class SettingsActivity extends UcBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }
}
