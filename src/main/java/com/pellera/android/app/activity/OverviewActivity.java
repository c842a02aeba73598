package com.pellera.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.MediaInfo;
import com.pellera.android.app.MediaInfoItem;
import com.pellera.android.app.MediaType;
import com.pellera.android.app.RestFullServerDeviceInfo;
import com.pellera.android.app.UsageGraphInput;
import com.pellera.android.toolkit.GsonTools;
import com.pellera.android.toolkit.OverviewTools;

/**
 * Shows the total media usage against the quota, then photos, videos and documents one by one,
 * from the device JSON passed in the extras.
 */
public final class OverviewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deviceInfoJson = getIntent().getStringExtra(OverviewTools.deviceInfoJsonExtraKey);
        // Without the device JSON there is nothing to show.
        if (deviceInfoJson == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_overview);
        setTitle(R.string.overview_title);

        RestFullServerDeviceInfo deviceInfo = GsonTools.INSTANCE.parseRestServeDeviceInfo(deviceInfoJson);
        MediaInfo mediaInfo = deviceInfo.getMediaInfo();

        // The total bar and its quota warning are drawn as on the main screen. The JSON is not
        // passed on, so a tap on the bar does nothing here.
        View total = findViewById(R.id.total_usage_overview);
        OverviewTools.INSTANCE.showMainUsageGraph(total, deviceInfo, null);
        OverviewTools.INSTANCE.setUsageText((TextView) total.findViewById(R.id.overview_usage),
                bytes(mediaInfo != null ? mediaInfo.getTotal() : null),
                bytes(mediaInfo != null ? mediaInfo.getQuota() : null));

        showType(R.id.photos_usage_overview, MediaType.photo, mediaInfo != null ? mediaInfo.getMediaImage() : null);
        showType(R.id.videos_usage_overview, MediaType.video, mediaInfo != null ? mediaInfo.getMediaVideo() : null);
        showType(R.id.documents_usage_overview, MediaType.file, mediaInfo != null ? mediaInfo.getDocument() : null);
    }

    /**
     * Fills one type's section, as ParticularOverviewActivity reads it: normal, deleted, history
     * and chunks.
     */
    private void showType(int viewId, MediaType mediaType, MediaInfo typeInfo) {
        UsageGraphInput input = typeInfo == null ? new UsageGraphInput()
                : new UsageGraphInput(typeInfo.getNormal(), typeInfo.getDeleted(), typeInfo.getHistory(), typeInfo.getChunks());
        OverviewTools.INSTANCE.showParticularOverview(findViewById(viewId), mediaType, input);
    }

    private static long bytes(MediaInfoItem item) {
        return item != null ? item.getBytes() : 0L;
    }
}
