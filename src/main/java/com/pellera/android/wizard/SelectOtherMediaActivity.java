/*
 * Lists the media groups returned by MediaTools.getMediaGroups(prefs, false) as a checkable list.
 * Tapping anywhere on a row flips that row's checkbox. The button writes the checked groups back
 * through MediaTools.saveOtherGroups, then starts the next wizard activity. The fields hold the
 * list and Preferences so the click listener can read them after onCreate returns.
 */
package com.pellera.android.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.MediaGroup;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.toolkit.UITools;

public final class SelectOtherMediaActivity extends AppCompatActivity {
    private Button button;
    private ListView groupListView = null;
    private Preferences prefs;
    private TextView textView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.guide_select_sources);

        prefs = new Preferences(this);

        View rootView = findViewById(android.R.id.content);

        MediaGroup[] otherMediaGroups = MediaTools.INSTANCE.getMediaGroups(prefs, false);
        groupListView = UITools.INSTANCE.createGroupListView(rootView, otherMediaGroups, prefs);
        // The height is set after the list is built and filled with the groups, so it is computed
        // from the rows that actually exist.
        AppTools.INSTANCE.setListViewHeight(groupListView);
        // The whole row acts as the toggle. Each row layout must contain a CheckBox with id
        // checkBox, or the cast below fails.
        groupListView.setOnItemClickListener((adapterView, view, position, l) -> {
          View checkBox = view.findViewById(R.id.checkBox);
          CheckBox cb = (CheckBox) checkBox;
          cb.setChecked(!cb.isChecked());
        });

        textView = findViewById(R.id.text);
        textView.setText(getString(R.string.wizard_selectOtherMedia_text));

        SelectOtherMediaActivity theActivity = this;
        button = findViewById(R.id.button);
        button.setOnClickListener(view -> {
           // The selection is saved from the list's current checkbox states before navigation, so
           // the next step already sees the updated groups.
           MediaTools.INSTANCE.saveOtherGroups(prefs, groupListView, true);

           Activities.INSTANCE.startNextWizardActivity(theActivity, null);
        });
        // Only the active button is shown, and the deactivated one is hidden, so this screen
        // always offers a working continue button.
        button.setVisibility(View.VISIBLE);

        Button buttonDeactivated = findViewById(R.id.button_deactivated);
        buttonDeactivated.setVisibility(View.GONE);

        ProgressBar progress = findViewById(R.id.guide_progressbar);
        progress.setProgress(Tools.INSTANCE.setGuideProgress(this, null));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == android.R.id.home) {
        // Up goes back to the media folder selection activity and finishes this one.
        Intent intent = new Intent(this, Activities.INSTANCE.getSelectMediaFoldersActivity());
        startActivity(intent);
        finish();
        return true;
      } else {
        return super.onOptionsItemSelected(item);
      }
     }
}
