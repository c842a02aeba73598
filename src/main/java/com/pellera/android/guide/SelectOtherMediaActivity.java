/*
 * Guide step where the user picks extra media groups to include. onCreate builds a checkable list
 * from the groups returned by MediaTools.getMediaGroups(prefs, false), and tapping a row flips
 * that row's checkbox. The confirm button passes the list view to MediaTools.saveOtherGroups and
 * then opens the next guide step. The prefs and list view are stored in fields so the click
 * handler can reach them after onCreate returns. The Up/home action goes back explicitly to the
 * media folder selection step.
 */
package com.pellera.android.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import com.pellera.android.R_2;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.MediaGroup;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.toolkit.UITools;

public final class SelectOtherMediaActivity extends d_2 {
    private ListView groupListView;
    private Preferences prefs;
    private Button button;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_2.layout.guide_select_sources);
        prefs = new Preferences(this);
        View view = findViewById(android.R.id.content);

        MediaGroup[] group = MediaTools.INSTANCE.getMediaGroups(prefs, false);
        groupListView = UITools.INSTANCE.createGroupListView(view, group, prefs);
        // A tap anywhere on a row flips that row's checkbox, so the whole row acts as the toggle.
        // This list view, with these checkbox states, is what the button later hands to
        // saveOtherGroups.
        groupListView.setOnItemClickListener((parent, itemView, position, id) -> {
            CheckBox checkBox = itemView.findViewById(R_2.id.checkBox);
            checkBox.setChecked(!checkBox.isChecked());
        });

        textView = findViewById(R_2.id.text);
        textView.setText(getString(R_2.string.guide_selectOtherMedia_text));
        button = (Button) findViewById(R_2.id.button);
        button.setOnClickListener(v -> {
            // Saving comes before the next step is started, so the choice is stored before the
            // guide moves on.
            MediaTools.INSTANCE.saveOtherGroups(prefs, groupListView, true);
            Activities.INSTANCE.startNextGuideActivity(this, null);
        });
        // Only the active button is shown here; its deactivated twin from the same layout is
        // hidden just below.
        button.setVisibility(View.VISIBLE);
        ((Button) findViewById(R_2.id.button_deactivated)).setVisibility(View.GONE);

        ProgressBar progressbar = findViewById(R_2.id.guide_progressbar);
        progressbar.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home reopens the folder selection activity and finishes this one, instead of relying on
        // the default back-stack handling.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, Activities.INSTANCE.getSelectMediaFoldersActivity()));
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
