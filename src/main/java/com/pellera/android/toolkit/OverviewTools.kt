/*
 * Binds sync and backup overview data to Android views: main-screen tiles per PimType, tile
 * headers and operation breakdowns, storage-usage bar graphs and a change-limit graph. The object
 * holds no state beyond two constants, and each public method takes an already inflated view,
 * finds its children by id, and writes images, text, visibility and LinearLayout weights. Every
 * bar graph is drawn by giving each segment zero width and a layout weight equal to a percentage
 * rounded with Math.rint. The tile methods attach click listeners that go through
 * Activities.startActivityFromTile. showParticularOverview and showTileUsageGraph share the
 * private showUsageGraph, and showTileOverview calls showOperations.
 */
package com.pellera.android.toolkit

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.pellera.android.R
import com.pellera.android.R.color
import com.pellera.android.R.id
import com.pellera.android.R.layout
import com.pellera.android.R.mipmap
import com.pellera.android.R.string
import com.pellera.android.app.MediaType
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestFullServerDeviceInfo
import com.pellera.android.app.TotalChangesInfo
import com.pellera.android.app.UsageGraphInput
import com.pellera.android.app.activity.Activities

object OverviewTools {

    /**
     * Intent extra keys. showMainUsageGraph stores the serialized device info under
     * deviceInfoJsonExtraKey, so the receiving activity must read that same key.
     */
    const val changesInfoJsonExtraKey = "ChangesInfoJson"
    const val deviceInfoJsonExtraKey = "DeviceInfoJson"

    /**
     * Puts a tile into its disabled state: a grey icon, the plain label with no count, a
     * badge_disabled view in place of the badge contents, and a click that starts the tile
     * activity with no JSON and true as the last flag. A null tile makes the call a no-op, and
     * each missing child view is skipped through the nullable lookups.
     */
    fun disableMainTileItem(
        pimType: PimType,
        tile: ViewGroup?
    ) {
        tile?.also {
            // The cast throws ClassCastException if the tile's context is not an Activity. The
            // activity supplies Preferences, strings, the inflater and the activity start.
            val activity = it.context as Activity
            val image: ImageView? = it.findViewById(id.image)
            val badge: ViewGroup? = it.findViewById(id.badge)
            val label: TextView? = it.findViewById(id.label)
            val loadingSpinner: ProgressBar? = it.findViewById(id.loading_spinner)

            val prefs = Preferences(activity)
            // The call-log backup flag changes the icon mix. When it is on, contact takes the wide
            // contacts image and sms takes the narrow contacts image. phonecall always takes the
            // narrow sms image, which is the same pattern as the coloured icons in
            // setMainTileItem.
            val restoreCallLogsEnabled = prefs.featureCallLogBackupEnabled

            val imageResId = when (pimType) {
                PimType.contact -> {
                    if (restoreCallLogsEnabled) {
                        mipmap.contacts_wide_grey
                    } else {
                        mipmap.contacts_narrow_grey
                    }
                }
                PimType.sms -> {
                    if (restoreCallLogsEnabled) {
                        mipmap.contacts_narrow_grey
                    } else {
                        mipmap.sms_narrow_grey
                    }
                }
                PimType.phonecall -> {
                    mipmap.sms_narrow_grey
                }
                PimType.photo -> {
                    mipmap.photos_narrow_grey
                }
                PimType.video -> {
                    mipmap.videos_narrow_grey
                }
            }
            image?.setImageResource(imageResId)

            val labelResId = when (pimType) {
                PimType.contact -> {
                    string.tile_contacts_upper
                }
                PimType.sms -> {
                    string.tile_sms
                }
                PimType.phonecall -> {
                    string.overview_label_calls
                }
                PimType.photo -> {
                    string.overview_label_photos
                }
                PimType.video -> {
                    string.overview_label_videos
                }
            }
            val labelText = activity.getString(labelResId)

            label?.text = labelText

            // The badge is inflated with the badge group as parent, so it gets that group's layout
            // params, but it is not attached yet. It is added only after the group is cleared, so
            // repeated calls replace the old badge instead of stacking badges.
            val badgeCheckView =
                activity.layoutInflater.inflate(layout.badge_disabled, badge, false)
            badge?.removeAllViews()
            badge?.addView(badgeCheckView)

            // Disabled tiles still respond to clicks. The two null arguments mean no change data
            // is passed to the started activity.
            it.setOnClickListener {
                Activities.startActivityFromTile(
                    activity,
                    pimType,
                    null,
                    null,
                    true
                )
            }

            loadingSpinner?.visibility = View.GONE
        }
    }

    /**
     * Fills an enabled tile. A null changesInfo means counts are still being calculated: the tile
     * shows the plain label, the calculating badge and a visible spinner, and gets no new click
     * listener. When changesInfo is known, the label shows localChangesCount, while the badge
     * shows client plus server totalChanges.
     */
    fun setMainTileItem(
        pimType: PimType,
        tile: ViewGroup?,
        localChangesCount: Int,
        changesInfo: TotalChangesInfo?,
        changesInfoJson: String?
    ) {
        tile?.also {
            val activity = it.context as Activity
            val image: ImageView? = it.findViewById(id.image)
            val badge: ViewGroup? = it.findViewById(id.badge)
            val label: TextView? = it.findViewById(id.label)
            val loadingSpinner: ProgressBar? = it.findViewById(id.loading_spinner)

            // Example: client.totalChanges 3 and server.totalChanges 4 give 7. A null server gives
            // 3. A null changesInfo gives null, and that null selects the calculating state
            // everywhere below.
            val totalChangesCount: Int? =
                if (changesInfo != null) changesInfo.client.totalChanges + (changesInfo.server?.totalChanges
                    ?: 0) else null

            val prefs = Preferences(activity)
            val restoreCallLogsEnabled = prefs.featureCallLogBackupEnabled

            val imageResId = when (pimType) {
                PimType.contact -> {
                    if (restoreCallLogsEnabled) {
                        mipmap.contacts_wide_color
                    } else {
                        mipmap.contacts_narrow_color
                    }
                }
                PimType.sms -> {
                    if (restoreCallLogsEnabled) {
                        mipmap.contacts_narrow_color
                    } else {
                        mipmap.sms_narrow_color
                    }
                }
                PimType.phonecall -> {
                    mipmap.sms_narrow_color
                }
                PimType.photo -> {
                    mipmap.photos_narrow_color
                }
                PimType.video -> {
                    mipmap.videos_narrow_color
                }
            }
            image?.setImageResource(imageResId)

            // Once the total is known, the count format string is filled with localChangesCount,
            // not with totalChangesCount.
            val labelText = if (totalChangesCount == null) {
                val labelResId = when (pimType) {
                    PimType.contact -> {
                        string.tile_contacts_upper
                    }
                    PimType.sms -> {
                        string.tile_sms
                    }
                    PimType.phonecall -> {
                        string.overview_label_calls
                    }
                    PimType.photo -> {
                        string.overview_label_photos
                    }
                    PimType.video -> {
                        string.overview_label_videos
                    }
                }
                activity.getString(labelResId)
            } else {
                val labelResId = when (pimType) {
                    PimType.contact -> {
                        string.tile_contacts_count
                    }
                    PimType.sms -> {
                        string.tile_sms_count
                    }
                    PimType.phonecall -> {
                        string.tile_calls_count
                    }
                    PimType.photo -> {
                        string.tile_photos_count
                    }
                    PimType.video -> {
                        string.tile_videos_count
                    }
                }
                activity.getString(labelResId, localChangesCount)
            }
            label?.text = labelText

            // null selects calculating, 0 selects the check mark, and any other value selects the
            // count badge. A negative total also reaches badge_count, but its number is written
            // only when the total is above 0.
            val badgeLayoutId =
                if (totalChangesCount == null) {
                    layout.badge_calculating
                } else if (totalChangesCount == 0) {
                    layout.badge_check
                } else {
                    layout.badge_count
                }
            val v = activity.layoutInflater.inflate(badgeLayoutId, badge, false)
            badge?.removeAllViews()
            badge?.addView(v)

            // The listener is attached only once the total is known. A tile in the calculating
            // state keeps whatever listener it already had.
            if (totalChangesCount != null) {
                if (totalChangesCount > 0) {
                    badge?.findViewById<TextView>(R.id.count)?.text =
                        totalChangesCount.toString()
                }
                it.setOnClickListener {
                    // changesInfo is serialized when the tile is clicked, from the value this call
                    // captured. changesInfoJson is forwarded unchanged, with false where
                    // disableMainTileItem passes true.
                    val totalChangesInfoJson = GsonTools.serializeTotalChangesInfo(changesInfo)
                    Activities.startActivityFromTile(
                        activity,
                        pimType,
                        totalChangesInfoJson,
                        changesInfoJson,
                        false
                    )
                }
            }

            // The spinner is visible exactly while the badge shows the calculating layout.
            loadingSpinner?.visibility =
                if (totalChangesCount == null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Fills a header tile using non-null lookups, so image, badge, label and loading_spinner must
     * all exist in tileView. Contacts, sms and phonecall all use the wide contacts image, while
     * photos and videos use their own wide images. The label always shows localChangesCount.
     */
    fun setTileHeader(
        pimType: PimType,
        tileView: ViewGroup,
        changesCount: Int,
        localChangesCount: Int
    ) {
        val image: ImageView = tileView.findViewById<ImageView>(R.id.image)
        val badge: ViewGroup = tileView.findViewById<ViewGroup>(R.id.badge)
        val label: TextView = tileView.findViewById<TextView>(R.id.label)
        val loadingSpinner: ProgressBar = tileView.findViewById<ProgressBar>(R.id.loading_spinner)

        val imageResId = when (pimType) {
            PimType.contact -> {
                mipmap.contacts_wide_color
            }
            PimType.sms -> {
                mipmap.contacts_wide_color
            }
            PimType.phonecall -> {
                mipmap.contacts_wide_color
            }
            PimType.photo -> {
                mipmap.photos_wide_color
            }
            PimType.video -> {
                mipmap.videos_wide_color
            }
        }
        image.setImageResource(imageResId)

        // The image must sit in a ConstraintLayout. "H,6:2" makes the layout compute the height
        // from the width at a 6:2 ratio, so 600 px wide gives 200 px high.
        val layoutParams = image.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.dimensionRatio = "H,6:2"
        image.layoutParams = layoutParams

        val activity = tileView.context as Activity

        val labelResId = when (pimType) {
            PimType.contact -> {
                string.tile_contacts_count
            }
            PimType.sms -> {
                string.tile_sms_count
            }
            PimType.phonecall -> {
                string.tile_calls_count
            }
            PimType.photo -> {
                string.tile_photos_count
            }
            PimType.video -> {
                string.tile_videos_count
            }
        }
        val labelText = activity.getString(labelResId, localChangesCount)
        label.text = labelText

        // With changes, the number goes into a count TextView that must already be inside the
        // badge, because this method never inflates badge_count. With zero or a negative count,
        // the badge contents are replaced by the check layout.
        if (changesCount > 0) {
            badge.findViewById<TextView>(R.id.count).text =
                changesCount.toString()
        } else {
            val badgeCheckView =
                activity.layoutInflater.inflate(layout.badge_check, badge, false)
            badge.removeAllViews()
            badge.addView(badgeCheckView)
        }

        loadingSpinner.visibility = View.GONE
    }

    /**
     * Formats both sizes with Tools.getMediaBytesToString and fills the overview_usage string with
     * the used size first and the quota second.
     */
    fun setUsageText(
        view: TextView,
        mediaBytes: Long,
        mediaBytesQuota: Long
    ) {
        val mediaBytesToString = Tools.getMediaBytesToString(mediaBytes)
        val mediaBytesQuotaToString = Tools.getMediaBytesToString(mediaBytesQuota)
        view.text = view.context.getString(
            string.overview_usage,
            mediaBytesToString,
            mediaBytesQuotaToString
        )
    }

    fun showExceededError(
        errorView: View,
        errorTextResId: Int,
        mediaBytes: Long,
        mediaBytesQuota: Long
    ) {
        // Percentage of the quota in use, rounded by Math.rint, where halves go to the even
        // number. Example: 1050 bytes of a 1000-byte quota gives 105, so the error is shown. A
        // quota of 0 with bytes above 0 divides to Infinity, which toInt clamps to Int.MAX_VALUE.
        // 0 bytes of 0 gives NaN, which becomes 0.
        val exceededPercentage =
            (Math.rint((mediaBytes.toDouble() / mediaBytesQuota.toDouble()) * 100)).toInt()
        // This only ever shows the error. Below 100 the error view keeps whatever visibility it
        // already had.
        if (exceededPercentage >= 100) {
            val exceededText = errorView.context.getString(
                errorTextResId,
                exceededPercentage.toString()
            )
            errorView.findViewById<TextView>(id.message).text = exceededText
            errorView.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates overview_limits and draws two bars, device and server, against a fixed limit of
     * 500. It then replaces the contents of parentView. Both bars use the same scale, the largest
     * of the two counts and 500, so their lengths can be compared.
     */
    fun showLimits(
        parentView: ViewGroup,
        countOfDeviceChanges: Int,
        countOfServerChanges: Int
    ) {
        val activity = parentView.context as Activity
        // Example: device 700 and server 300 give 700. If both are at most 500, the scale is 500.
        val deviceLimit = arrayOf(
            countOfDeviceChanges,
            countOfServerChanges,
            500
        ).max()

        val layout = activity.layoutInflater.inflate(
            R.layout.overview_limits,
            parentView,
            false
        )

        val deviceGraph = layout.findViewById<View>(id.overview_graph_device)
        val serverGraph = layout.findViewById<View>(id.overview_graph_server)
        val purchaseButton = layout.findViewById<View>(id.purchase_button)

        // The count is written only when it is above 25. Smaller counts leave the text view as
        // inflated.
        fun setCountText(
            percentageCountTextView: TextView,
            count: Int
        ) {
            if (count > 25) {
                percentageCountTextView.text = count.toString()
            }
        }

        // Zero width plus a weight makes the parent LinearLayout share space in proportion to the
        // weights. The view must sit in a LinearLayout for these params to apply.
        fun setPercentageInGraph(
            view: View,
            percentage: Int
        ) {
            view.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                percentage.toFloat()
            )
        }

        // Splits one bar into used, available and over-limit segments. Example with total 700 and
        // limit 500: 700 changes give used weight rint(71.43)=71 labelled 500, available 0, and
        // over rint(28.57)=29 labelled 200. 300 changes give used 43 labelled 300, available 29
        // labelled 200, and over 0. One bar's weights need not add up to 100.
        fun showLimitGraph(
            graph: View,
            numberOfChanges: Int,
            total: Int,
            limit: Int
        ) {
            val remaining = limit - numberOfChanges
            val exceeding = numberOfChanges - limit
            val usedGraph = graph.findViewById<View>(id.used)
            val availableGraph = graph.findViewById<View>(id.available)
            val overLimitGraph = graph.findViewById<View>(id.over_limit)
            val usedGraphPercentageCount =
                usedGraph.findViewById<TextView>(id.used_percentage)
            val availableGraphPercentageCount =
                availableGraph.findViewById<TextView>(id.available_percentage)
            val overLimitGraphPercentageCount =
                overLimitGraph.findViewById<TextView>(id.over_limit_percentage)

            // Exactly 500 changes take the else branch: available gets weight 0, and its text
            // stays as inflated because 0 is not above 25.
            if (numberOfChanges > limit) {
                val usedPercentage =
                    (Math.rint(limit.toDouble() / total.toDouble() * 100)).toInt()
                setPercentageInGraph(usedGraph, usedPercentage)
                setCountText(usedGraphPercentageCount, limit)
                setPercentageInGraph(availableGraph, 0)
                val overLimitPercentage =
                    (Math.rint(exceeding.toDouble() / total.toDouble() * 100)).toInt()
                setPercentageInGraph(overLimitGraph, overLimitPercentage)
                setCountText(overLimitGraphPercentageCount, exceeding)
            } else {
                val usedPercentage =
                    (Math.rint(numberOfChanges.toDouble() / total.toDouble() * 100)).toInt()
                setPercentageInGraph(usedGraph, usedPercentage)
                setCountText(usedGraphPercentageCount, numberOfChanges)
                val availablePercentage =
                    (Math.rint(remaining.toDouble() / total.toDouble() * 100)).toInt()
                setPercentageInGraph(availableGraph, availablePercentage)
                setCountText(availableGraphPercentageCount, remaining)
                setPercentageInGraph(overLimitGraph, 0)
            }
        }

        showLimitGraph(deviceGraph, countOfDeviceChanges, deviceLimit, 500)
        showLimitGraph(serverGraph, countOfServerChanges, deviceLimit, 500)

        // The purchase button opens the more-info URL through AppTools.
        purchaseButton.setOnClickListener {
            AppTools.openShowMoreInfoUrl(activity)
        }

        // The parent is cleared first, so each call replaces the previous panel.
        parentView.removeAllViews()
        parentView.addView(layout)
    }

    /**
     * Fills the main storage graph from the server's mediaInfo, where any missing level counts as
     * 0. It shows the quota error when needed, draws the per-type bar, and makes the view open the
     * overview activity.
     */
    fun showMainUsageGraph(
        overviewGraphView: View,
        serverDeviceInfo: RestFullServerDeviceInfo,
        serverDeviceInfoJson: String?
    ) {
        val activity = overviewGraphView.context as Activity
        val exceededError = overviewGraphView.findViewById<View>(id.error_container)
        val mediaBytesQuota = serverDeviceInfo.mediaInfo?.quota?.bytes ?: 0L
        val mediaBytes = serverDeviceInfo.mediaInfo?.total?.bytes ?: 0L
        val mediaTypeImageInfo = serverDeviceInfo.mediaInfo?.mediaImage
        val mediaTypeVideoInfo = serverDeviceInfo.mediaInfo?.mediaVideo
        val mediaTypeFileInfo = serverDeviceInfo.mediaInfo?.document
        // Each media type sums five byte buckets: normal, deleted, normalHistory, deletedHistory
        // and chunks. For example, 100+20+30+0+50 gives 200.
        val photosMediaBytes = (mediaTypeImageInfo?.normal?.bytes ?: 0L) +
                (mediaTypeImageInfo?.deleted?.bytes ?: 0L) +
                (mediaTypeImageInfo?.normalHistory?.bytes ?: 0L) +
                (mediaTypeImageInfo?.deletedHistory?.bytes ?: 0L) +
                (mediaTypeImageInfo?.chunks?.bytes ?: 0L)
        val videosMediaBytes = (mediaTypeVideoInfo?.normal?.bytes ?: 0L) +
                (mediaTypeVideoInfo?.deleted?.bytes ?: 0L) +
                (mediaTypeVideoInfo?.normalHistory?.bytes ?: 0L) +
                (mediaTypeVideoInfo?.deletedHistory?.bytes ?: 0L) +
                (mediaTypeVideoInfo?.chunks?.bytes ?: 0L)
        val documentsMediaBytes = (mediaTypeFileInfo?.normal?.bytes ?: 0L) +
                (mediaTypeFileInfo?.deleted?.bytes ?: 0L) +
                (mediaTypeFileInfo?.normalHistory?.bytes ?: 0L) +
                (mediaTypeFileInfo?.deletedHistory?.bytes ?: 0L) +
                (mediaTypeFileInfo?.chunks?.bytes ?: 0L)

        // The quota check uses mediaInfo.total, while the bar uses the per-type sums. The error
        // and the bar therefore come from different fields.
        showExceededError(
            exceededError,
            string.overview_exceeded_quota_main,
            mediaBytes,
            mediaBytesQuota
        )
        showTotalUsageGraph(
            overviewGraphView,
            photosMediaBytes,
            videosMediaBytes,
            documentsMediaBytes,
            mediaBytesQuota
        )
        // The listener is set even without JSON, but then a click does nothing. With JSON, the
        // overview activity gets it under deviceInfoJsonExtraKey.
        overviewGraphView.setOnClickListener {
            if (serverDeviceInfoJson != null) {
                val intent = Intent(activity, Activities.overviewActivity)
                intent.putExtra(deviceInfoJsonExtraKey, serverDeviceInfoJson)
                activity.startActivity(intent)
            }
        }
        // The view is made visible only after the error and the graph are filled.
        overviewGraphView.visibility = View.VISIBLE
    }

    /**
     * Fills the detail card for one media type. totalBytes includes version bytes and decides
     * between the empty and filled states. The shown size and the average leave versions out, and
     * the shown count leaves the version count out. The method always ends by drawing
     * showUsageGraph.
     */
    fun showParticularOverview(
        graphView: View,
        mediaType: MediaType,
        input: UsageGraphInput
    ) {
        val activeCount = input.active?.count ?: 0
        val activeBytes = input.active?.bytes ?: 0L
        val deletedCount = input.deleted?.count ?: 0
        val deletedBytes = input.deleted?.bytes ?: 0L
        val versionBytes = input.version?.bytes ?: 0L
        val chunksCount = input.chunks?.count ?: 0
        val chunksBytes = input.chunks?.bytes ?: 0L
        // Example: active 8 items of 800 B, deleted 2 items of 200 B, no chunks, and versions of
        // 500 B give totalBytes 1500, totalCount 10, mediaBytes 1000 and averageBytes 100.
        val totalBytes = activeBytes + deletedBytes + versionBytes + chunksBytes
        val totalCount = activeCount + deletedCount + chunksCount
        val mediaBytes = activeBytes + deletedBytes + chunksBytes
        // The average is computed before the empty check. A totalCount of 0 with mediaBytes 0
        // gives NaN and then 0. A totalCount of 0 with mediaBytes above 0 gives Infinity and then
        // Long.MAX_VALUE.
        val averageBytes = Math.rint(mediaBytes.toDouble() / totalCount).toLong()
        val context = graphView.context
        val overviewSideStripeColor: Int
        val overviewLabelText: String
        val overviewNoItemsText: String
        val overviewInfoText: Int
        val overviewPerInfoText: Int
        // Any other MediaType gets colour 0, which is fully transparent as an ARGB value, and
        // empty label texts.
        when (mediaType) {
            MediaType.photo -> {
                overviewSideStripeColor =
                    ContextCompat.getColor(context, color.color_graph_photos)
                overviewLabelText = context.getString(string.overview_label_photos)
                overviewNoItemsText = context.getString(string.overview_label_no_photos)
                overviewInfoText = string.overview_info_photos
                overviewPerInfoText = string.overview_per_info_photos
            }
            MediaType.video -> {
                overviewSideStripeColor =
                    ContextCompat.getColor(context, color.color_graph_videos)
                overviewLabelText = context.getString(string.overview_label_videos)
                overviewNoItemsText = context.getString(string.overview_label_no_videos)
                overviewInfoText = string.overview_info_videos
                overviewPerInfoText = string.overview_per_info_videos
            }
            MediaType.file -> {
                overviewSideStripeColor =
                    ContextCompat.getColor(context, color.color_graph_documents)
                overviewLabelText = context.getString(string.overview_label_documents)
                overviewNoItemsText = context.getString(string.overview_label_no_documents)
                overviewInfoText = string.overview_info_documents
                overviewPerInfoText = string.overview_per_info_documents
            }
            else -> {
                overviewSideStripeColor = 0
                overviewLabelText = ""
                overviewNoItemsText = ""
                overviewInfoText = 0
                overviewPerInfoText = 0
            }
        }
        val overview = graphView.findViewById<View>(id.overview)
        val overviewSideStripe = overview.findViewById<View>(id.overview_side_stripe)
        val overviewLabel = overview.findViewById<TextView>(id.overview_label)
        val overviewUsage = overview.findViewById<TextView>(id.overview_usage)
        val overviewPerInfo = overview.findViewById<TextView>(id.overview_per_info)
        val overviewGraphWrapper = graphView.findViewById<View>(id.overview_graph)
        val overviewGraphLegend = graphView.findViewById<View>(id.overview_graph_legend)

        overviewSideStripe.setBackgroundColor(overviewSideStripeColor)
        overviewLabel.text = overviewLabelText

        // With zero bytes, the card shows the no-items text and hides the per-item line, the graph
        // and the legend.
        if (totalBytes == 0L) {
            overviewUsage.text = overviewNoItemsText
            overviewPerInfo.visibility = View.GONE
            overviewGraphWrapper.visibility = View.GONE
            overviewGraphLegend.visibility = View.GONE
        } else {
            overviewUsage.text = context.getString(
                overviewInfoText,
                totalCount.toString(),
                Tools.getMediaBytesToString(mediaBytes)
            )
            overviewPerInfo.text = context.getString(
                overviewPerInfoText,
                Tools.getMediaBytesToString(averageBytes)
            )
        }

        // Runs in both branches, so the hidden graph and legend still get weights and legend text,
        // all zero in the empty case.
        showUsageGraph(graphView, input)
    }

    /**
     * Writes the device count from client.totalCount and the server count, which is 0 when server
     * is absent. It then shows or hides the operations block.
     */
    fun showTileOverview(
        tileOverview: ViewGroup,
        totalChangesInfo: TotalChangesInfo
    ) {
        val deviceCountTextView = tileOverview.findViewById<TextView>(id.device_count)
        val serverCountTextView = tileOverview.findViewById<TextView>(id.server_count)
        val operationsView = tileOverview.findViewById<ViewGroup>(id.operations)

        deviceCountTextView.text = totalChangesInfo.client.totalCount.toString()
        serverCountTextView.text =
            (if (totalChangesInfo.server != null)
                totalChangesInfo.server.totalCount
            else 0).toString()

        // When client plus server totalChanges is 0, the whole operations group is hidden.
        // Otherwise showOperations fills it kind by kind.
        if (totalChangesInfo.client.totalChanges + (totalChangesInfo.server?.totalChanges
                ?: 0) == 0
        ) {
            operationsView.visibility = View.GONE
        } else {
            showOperations(operationsView, totalChangesInfo)
        }
    }

    /**
     * Shows a small usage block on a tile. The four byte buckets are summed; a total of 0 or less
     * hides the whole view. The overview_usage lookup is null-safe, so a layout without that text
     * view still gets its graph.
     */
    fun showTileUsageGraph(
        tileUsageView: View,
        input: UsageGraphInput
    ) {
        val activeBytes = input.active?.bytes ?: 0L
        val deletedBytes = input.deleted?.bytes ?: 0L
        val versionBytes = input.version?.bytes ?: 0L
        val chunksBytes = input.chunks?.bytes ?: 0L
        val totalBytes = activeBytes + deletedBytes + versionBytes + chunksBytes
        if (totalBytes > 0) {
            val totalUsageText = Tools.getMediaBytesToString(totalBytes)
            val overviewUsageTextView =
                tileUsageView.findViewById<TextView>(id.overview_usage)
            overviewUsageTextView?.text =
                tileUsageView.context.getString(
                    string.tile_overview_usage,
                    totalUsageText
                )
            showUsageGraph(tileUsageView, input)
        } else {
            tileUsageView.visibility = View.GONE
        }
    }

    /**
     * Draws one stacked bar of photos, videos, documents and free space, each as a percentage of
     * the quota rounded by Math.rint.
     */
    fun showTotalUsageGraph(
        totalUsageView: View,
        photosBytes: Long,
        videosBytes: Long,
        documentsBytes: Long,
        quotaBytes: Long
    ) {
        // Example: a 1000-byte quota with photos 250, videos 125 and documents 50 gives 25, 12
        // (rint turns 12.5 into 12) and 5, leaving 58 free. A quota of 0 gives Int.MAX_VALUE for
        // each non-zero type and 0 for each zero type.
        val photosPercentage =
            (Math.rint(photosBytes.toDouble() / quotaBytes.toDouble() * 100)).toInt()
        val videosPercentage =
            (Math.rint(videosBytes.toDouble() / quotaBytes.toDouble() * 100)).toInt()
        val documentsPercentage =
            (Math.rint(documentsBytes.toDouble() / quotaBytes.toDouble() * 100)).toInt()
        val freeSpacePercentage =
            calculateFreeSpacePercentage(photosPercentage, videosPercentage, documentsPercentage)
        val overviewGraph = totalUsageView.findViewById<View>(id.overview_graph)
        val photosGraph = overviewGraph.findViewById<View>(id.photos)
        val videosGraph = overviewGraph.findViewById<View>(id.videos)
        val documentsGraph = overviewGraph.findViewById<View>(id.documents)
        val freeSpaceGraph = overviewGraph.findViewById<View>(id.free_space)
        val photosGraphPercentageCount =
            photosGraph.findViewById<TextView>(id.photos_percentage)
        val videosGraphPercentageCount =
            videosGraph.findViewById<TextView>(id.videos_percentage)
        val documentsGraphPercentageCount =
            documentsGraph.findViewById<TextView>(id.documents_percentage)
        val freeSpaceGraphPercentage =
            freeSpaceGraph.findViewById<TextView>(id.free_space_percentage)

        fun setPercentageInGraph(
            view: View,
            percentage: Int
        ) {
            view.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                percentage.toFloat()
            )
        }

        // A label is written only above 9, so in the example documents at 5 keeps its inflated
        // text.
        fun setPercentageText(
            percentagesTextView: TextView,
            percentage: Int
        ) {
            if (percentage > 9) {
                val text = "$percentage%"
                percentagesTextView.text = text
            }
        }

        setPercentageInGraph(photosGraph, photosPercentage)
        setPercentageInGraph(videosGraph, videosPercentage)
        setPercentageInGraph(documentsGraph, documentsPercentage)
        setPercentageInGraph(freeSpaceGraph, freeSpacePercentage)

        setPercentageText(photosGraphPercentageCount, photosPercentage)
        setPercentageText(videosGraphPercentageCount, videosPercentage)
        setPercentageText(documentsGraphPercentageCount, documentsPercentage)

        // The free-space label is written only above 20, through the
        // overview_graph_info_free_space string. The 58 in the example qualifies.
        if (freeSpacePercentage > 20) {
            val freeSpaceGraphPercentageText =
                totalUsageView.context.getString(
                    string.overview_graph_info_free_space,
                    freeSpacePercentage.toString()
                )
            freeSpaceGraphPercentage.text = freeSpaceGraphPercentageText
        }
    }

    /**
     * Returns what is left after the three rounded shares, so rounding can move it by a point or
     * so. It goes negative when usage exceeds the quota, for example 80+30+5 gives -15.
     */
    private fun calculateFreeSpacePercentage(
        photosPercentage: Int,
        videosPercentage: Int,
        documentsPercentage: Int
    ): Int {
        return 100 - photosPercentage - videosPercentage - documentsPercentage
    }

    /**
     * Handles three kinds: create, update and delete. A kind's group is hidden when its client
     * plus server count is 0. Otherwise each side's row shows its count, or is hidden at 0, and a
     * null server counts as 0. Views are only ever set to GONE here.
     */
    private fun showOperations(
        operations: ViewGroup,
        totalChangesInfo: TotalChangesInfo
    ) {
        operations.apply {
            val create = findViewById<ViewGroup>(R.id.operation_create)
            val update = findViewById<ViewGroup>(R.id.operation_update)
            val delete = findViewById<ViewGroup>(R.id.operation_delete)
            val createRow1 = create.findViewById<ViewGroup>(R.id.operation_create_from_client)
            val createRow2 = create.findViewById<ViewGroup>(R.id.operation_create_from_server)
            val createCountRow1 =
                create.findViewById<TextView>(R.id.operation_create_from_client_count)
            val createCountRow2 =
                create.findViewById<TextView>(R.id.operation_create_from_server_count)
            val updateRow1 = update.findViewById<ViewGroup>(R.id.operation_update_from_client)
            val updateRow2 = update.findViewById<ViewGroup>(R.id.operation_update_from_server)
            val updateCountRow1 =
                update.findViewById<TextView>(R.id.operation_update_from_client_count)
            val updateCountRow2 =
                update.findViewById<TextView>(R.id.operation_update_from_server_count)
            val deleteRow1 = delete.findViewById<ViewGroup>(R.id.operation_delete_from_client)
            val deleteRow2 = delete.findViewById<ViewGroup>(R.id.operation_delete_from_server)
            val deleteCountRow1 =
                delete.findViewById<TextView>(R.id.operation_delete_from_client_count)
            val deleteCountRow2 =
                delete.findViewById<TextView>(R.id.operation_delete_from_server_count)

            // Example: client.created 3 with a null server gives a sum of 3. The client row shows
            // "3" and the server row is hidden.
            if (
                totalChangesInfo.client.created + (totalChangesInfo.server?.created
                    ?: 0) > 0
            ) {
                if (totalChangesInfo.client.created > 0) {
                    createCountRow1.text =
                        totalChangesInfo.client.created.toString()
                } else {
                    createRow1.visibility = View.GONE
                }
                if ((totalChangesInfo.server?.created ?: 0) > 0) {
                    createCountRow2.text =
                        (totalChangesInfo.server?.created
                            ?: 0).toString()
                } else {
                    createRow2.visibility = View.GONE
                }
            } else {
                create.visibility = View.GONE
            }

            if (
                totalChangesInfo.client.updated + (totalChangesInfo.server?.updated
                    ?: 0) > 0
            ) {
                if (totalChangesInfo.client.updated > 0) {
                    updateCountRow1.text =
                        totalChangesInfo.client.updated.toString()
                } else {
                    updateRow1.visibility = View.GONE
                }
                if ((totalChangesInfo.server?.updated ?: 0) > 0) {
                    updateCountRow2.text =
                        (totalChangesInfo.server?.updated
                            ?: 0).toString()
                } else {
                    updateRow2.visibility = View.GONE
                }
            } else {
                update.visibility = View.GONE
            }

            if (
                totalChangesInfo.client.deleted + (totalChangesInfo.server?.deleted
                    ?: 0) > 0
            ) {
                if (totalChangesInfo.client.deleted > 0) {
                    deleteCountRow1.text =
                        totalChangesInfo.client.deleted.toString()
                } else {
                    deleteRow1.visibility = View.GONE
                }
                if ((totalChangesInfo.server?.deleted ?: 0) > 0) {
                    deleteCountRow2.text =
                        (totalChangesInfo.server?.deleted
                            ?: 0).toString()
                } else {
                    deleteRow2.visibility = View.GONE
                }
            } else {
                delete.visibility = View.GONE
            }
        }
    }

    /**
     * Sets the active, deleted and version segment weights as percentages of all bytes and fills
     * the legend counts and sizes. Chunks count as active, both in the bar and in the legend.
     */
    private fun showUsageGraph(
        overviewGraphView: View,
        usageGraphInput: UsageGraphInput
    ) {
        val overviewGraph = overviewGraphView.findViewById<View>(id.overview_graph)
        val overviewLegendView = overviewGraphView.findViewById<View>(id.overview_graph_legend)

        val activeBytes = usageGraphInput.active?.bytes ?: 0L
        val deletedBytes = usageGraphInput.deleted?.bytes ?: 0L
        val versionBytes = usageGraphInput.version?.bytes ?: 0L
        val chunksBytes = usageGraphInput.chunks?.bytes ?: 0L
        val totalBytes = activeBytes + deletedBytes + versionBytes + chunksBytes
        // Example: active 600, chunks 200, deleted 100 and version 100 give a total of 1000 and
        // weights 80, 10 and 10. A total of 0 makes each division NaN, so all three weights are 0.
        val mediaBytes = activeBytes + chunksBytes
        val activePercentage =
            (Math.rint(mediaBytes.toDouble() / totalBytes.toDouble() * 100)).toInt()
        val deletedPercentage =
            (Math.rint(deletedBytes.toDouble() / totalBytes.toDouble() * 100)).toInt()
        val versionPercentage =
            (Math.rint(versionBytes.toDouble() / totalBytes.toDouble() * 100)).toInt()

        val activeGraph = overviewGraph.findViewById<View>(id.active)
        val deletedGraph = overviewGraph.findViewById<View>(id.deleted)
        val versionGraph = overviewGraph.findViewById<View>(id.version)

        fun setPercentageInGraph(
            view: View,
            percentage: Int
        ) {
            view.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                percentage.toFloat()
            )
        }

        setPercentageInGraph(activeGraph, activePercentage)
        setPercentageInGraph(deletedGraph, deletedPercentage)
        setPercentageInGraph(versionGraph, versionPercentage)

        val activeCountView = overviewLegendView.findViewById<TextView>(id.active_count)
        val activeSizeView = overviewLegendView.findViewById<TextView>(id.active_size)
        val deletedCountView = overviewLegendView.findViewById<TextView>(id.deleted_count)
        val deletedSizeView = overviewLegendView.findViewById<TextView>(id.deleted_size)
        val versionCountView = overviewLegendView.findViewById<TextView>(id.version_count)
        val versionSizeView = overviewLegendView.findViewById<TextView>(id.version_size)

        // The legend's active count adds the chunk count, so 8 + 2 shows "10". Its size is active
        // plus chunk bytes, the same value as mediaBytes.
        val activeCount =
            (usageGraphInput.active?.count ?: 0) + (usageGraphInput.chunks?.count ?: 0)
        activeCountView.text = activeCount.toString()
        activeSizeView.text =
            Tools.getMediaBytesToString(activeBytes + (usageGraphInput.chunks?.bytes ?: 0L))
        deletedCountView.text = (usageGraphInput.deleted?.count ?: 0).toString()
        deletedSizeView.text = Tools.getMediaBytesToString(deletedBytes)
        versionCountView.text = (usageGraphInput.version?.count ?: 0).toString()
        versionSizeView.text = Tools.getMediaBytesToString(versionBytes)
    }
}
