/*
 * Builds the home list from R.array.activity_000_classes: each name's title is looked up by
 * resource name, the list shows the titles in array order, and a tap starts the activity at the
 * same index.
 */
package com.mivorio.dev739265.app951308;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.Toolbar;

/**
 * The app's start: lists the screens of R.array.activity_000_classes under their titles
 * (R.string.<name>_activity_title) and opens the one tapped.
 */
public class LauncherActivity extends Activity implements AdapterView.OnItemClickListener {
    /**
     * Kept so that a tapped position maps back to its class name.
     */
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_main);
        setActionBar((Toolbar) findViewById(R.id.toolbar));

        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // getIdentifier finds the string by name at runtime, for example
            // Website722352_activity_title, and gives 0 when there is none.
            int title = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            // Without a title string, the bare class name is shown.
            titles[i] = title != 0 ? getString(title) : classNames[i];
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
        } catch (ActivityNotFoundException e) {
            // A name with no declared activity ends here with a message instead of crashing.
            Toast.makeText(this, R.string.screen_not_available, Toast.LENGTH_SHORT).show();
        }
    }
}
