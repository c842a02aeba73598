/*
 * Shows the user's backup subscription. When neither photo nor video sync is enabled, it shows a
 * premium message and a link to settings. Otherwise it fetches media info and then the media plan
 * from the server in two chained background steps, and fills the labels, a one-row list for the
 * suggested next plan and an expandable list of other plans. Clicking a row rebuilds both
 * adapters: the clicked list draws its row checked and the other list draws unchecked. Drawing a
 * checked row stores its id for the choose button.
 */
package com.pellera.android.app.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pellera.android.R
import com.pellera.android.api.media.MediaTools
import com.pellera.android.app.Adapters
import com.pellera.android.app.MathEx
import com.pellera.android.app.MediaFileSyncSummary
import com.pellera.android.app.MediaInfo
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.MediaPlanProduct
import com.pellera.android.app.Preferences
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.Tools
import kotlin.math.round

class SubscriptionActivity : AppCompatActivity() {
  /**
   * Kept so onDestroy can unregister from the same default preferences instance.
   */
  var sharedPreferences: SharedPreferences? = null
  /**
   * Held in a field because SharedPreferences keeps only a weak reference to registered listeners;
   * a listener held nowhere else could be collected and stop firing.
   */
  var listener: OnSharedPreferenceChangeListener? = null
  /**
   * Id of the plan whose row was last drawn checked by either adapter; it starts at 0 and changes
   * only while rows render, so it reflects what the lists have drawn rather than what was tapped.
   */
  var checkedMediaPlanId = 0
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.subscription)
    val preferences = Preferences(this)
    val top = findViewById<TextView>(R.id.top)
    val settingsLabel = findViewById<TextView>(R.id.settings_label)
    // The first render happens before the listener exists, so only later changes of the two sync
    // keys trigger a reload.
    showContent(preferences, settingsLabel, this, top)
    val activity = this
    listener = OnSharedPreferenceChangeListener { sharedPreferences: SharedPreferences?, key: String? ->
      if (key == preferences.photosSyncEnabledKey || key == preferences.videosSyncEnabledKey) {
        showContent(preferences, settingsLabel, activity, top)
      }
    }
    sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this).also {
      it.registerOnSharedPreferenceChangeListener(listener)
    }
  }

  override fun onDestroy() {
    // Unregistering before the activity goes away stops the listener from calling showContent on a
    // destroyed activity.
    sharedPreferences?.unregisterOnSharedPreferenceChangeListener(listener)
    listener = null
    super.onDestroy()
  }

  private fun showContent(preferences: Preferences, settingsLabel: TextView, context: SubscriptionActivity, top: TextView) {
    // With both sync types off there is nothing to price, so no server calls are made.
    if (!preferences.photosSyncEnabled && !preferences.videosSyncEnabled) {
      top.text = context.getString(R.string.premium_text)
      settingsLabel.setOnClickListener { v: View? -> startActivity(Intent(context, Activities.settingsActivity)) }
      settingsLabel.visibility = View.VISIBLE
    } else {
      settingsLabel.visibility = View.GONE
      val message = context.getString(R.string.checking_server)
      // The plan is requested only after media info comes back non-null, and a null result at
      // either step leaves the plan views unfilled.
      BackgroundTools.backgroundWithProgress(context, message, {
        NetTools.getMediaInfo(context)
      }) { info: MediaInfo?, _ ->
        if (info != null) {
          // Saved first because the plan callback reads it back from preferences as JSON rather
          // than using info directly.
          MediaTools.saveMediaInfo(info, preferences)
          BackgroundTools.backgroundWithProgress(context, context.getString(R.string.checking_server), {
            NetTools.getMediaPlan(context)
          }) { mediaPlan: MediaPlan?, _ ->
            if (mediaPlan != null) {
              val mediaInfoJson = preferences.mediaInfoJson
              if (mediaInfoJson != null) {
                val mInfo = GsonTools.getMediaInfoFromJson(mediaInfoJson)
                val plan = MediaTools.setCurrentMediaPlan(mediaPlan)
                // Total size of local files of the enabled media types; it only feeds the
                // next-plan lookup, and only when a current plan exists.
                val plannedMediaSize = MediaTools.getMediaFilesTotalSize(context, preferences, MediaTools.getEnabledMediaTypes(preferences))
                val photoSummary = MediaFileSyncSummary()
                val videoSummary = MediaFileSyncSummary()
                var refusedCountInfo: String = ""
                var refusedSizeInfo: String = ""

                // Extra count and size text appear only when either summary reports quota-refused
                // files, e.g. 3 refused photos and 2 refused videos give a count part of CRLF
                // followed by "5 ". Otherwise the activate text is formatted with two empty
                // strings.
                val activateInfo = if (photoSummary.quotaLimitRefused > 0 || videoSummary.quotaLimitRefused > 0) {
                  refusedCountInfo = "\r\n" + (photoSummary.quotaLimitRefused + videoSummary.quotaLimitRefused) + " "
                  if (photoSummary.quotaLimitRefused > 0 || videoSummary.quotaLimitRefused > 0)
                    refusedSizeInfo =  Tools.getMediaBytesToString(photoSummary.totalBytes!!.quotaLimitRefused + videoSummary.totalBytes!!.quotaLimitRefused)
                  context.getString(R.string.dialog_plan_activateText, refusedCountInfo,
                    if (photoSummary.quotaLimitRefused > 0 || videoSummary.quotaLimitRefused > 0)
                      context.getString(R.string.dialog_plan_activateText_size, refusedSizeInfo)
                    else
                      ""
                  )
                } else {
                  context.getString(R.string.dialog_plan_activateText, refusedCountInfo, refusedSizeInfo)
                }

                val currentPlanText = MediaTools.getCurrentPlanText(context, plan)
                val desc = findViewById<TextView>(R.id.middle_label)
                val planTarif = findViewById<TextView>(R.id.middle)
                val besides = findViewById<TextView>(R.id.bottom)
                val btnChoose = findViewById<Button>(R.id.button)
                desc.setText(R.string.dialog_plan_label)
                // With a current plan the top label shows the item count and bytes from the parsed
                // media info, so mInfo and its total must then be non-null.
                if (mediaPlan.currentPlan != null) {
                  top.text = context.getString(R.string.dialog_plan_backupText, mInfo!!.total!!.count.toString(), Tools.getMediaBytesToString(mInfo.total!!.bytes))
                } else {
                  top.text = context.getString(R.string.dialog_plan_noPlan_message)
                }
                planTarif.text = currentPlanText
                besides.text = if (mediaPlan.currentPlan == null) context.getString(R.string.dialog_plan_noPlan_bottom) else activateInfo
                // Without a current plan the stored size is ignored and 0 is passed to the lookup
                // instead.
                val nextPlan = MediaTools.getNextMediaPlan(mediaPlan, if (mediaPlan.currentPlan == null) 0 else plannedMediaSize)
                if (nextPlan != null) {
                  // The expandable list gets the plan returned by removeNextPlan, while the
                  // one-row list shows nextPlan alone, drawn checked because selected is 0.
                  val tarifPr = MediaTools.removeNextPlan(plan, nextPlan)
                  val plan1 = createMediaPlanAdapter(context, plan.currentPlan, arrayOf(nextPlan), 0)
                  val plan2 = createExpandableMediaPlanAdapter(context, tarifPr, -1)
                  createMediaTarifList(plan1, plan2, plan, nextPlan)
                  btnChoose.visibility = View.VISIBLE
                  btnChoose.setOnClickListener {
                    // Sends the id the last checked row wrote; before any checked row has been
                    // drawn it is still 0.
                    NetTools.sendChosenMediaPlanId(context, checkedMediaPlanId)
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds the one-row list adapter. selected acts only as a flag, so any value other than -1
   * checks every row it draws and records that row's id.
   */
  private fun createMediaPlanAdapter(context: Context, currentPlan: MediaPlanProduct?, plan: Array<MediaPlanProduct>, selected: Int): ArrayAdapter<MediaPlanProduct> {
    val item_layout = R.layout.radiobutton_line
    return object : ArrayAdapter<MediaPlanProduct>(context, item_layout, plan) {
      val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var line = convertView
        if (line == null) {
          line = layoutInflater.inflate(R.layout.radiobutton_line, parent, false)
        }
        val product = getItem(position)!!
        val radioButton = line!!.findViewById<RadioButton>(R.id.radioButton)
        if (selected != -1) {
          radioButton.isChecked = true
          checkedMediaPlanId = product.id
        } else
          radioButton.isChecked = false
        val label = line.findViewById<TextView>(R.id.text)
        label.text = product.text
        val answer = line.findViewById<TextView>(R.id.text_bottom)
        // The price line shows the monthly increase over the current plan, rounded with
        // kotlin.math.round, which sends ties to even: 99.5 - 49.0 = 50.5 becomes 50.0.
        // currentPlan must be non-null here or rendering throws.
        val diffPrice = round(product.amount - currentPlan!!.amount)
        answer.text = context.getString(R.string.dialog_plan_item_month,
                "+" + AppTools.editAmount(context, diffPrice) + " " + product.currency,
                AppTools.editAmount(context, product.amount), product.currency)
        return line
      }

    }
  }

  /**
   * layoutInflater comes from the Adapters.ExpandableMediaPlanAdapter base class. Only the child
   * whose position equals selected is checked, so -1 leaves every child unchecked.
   */
  private fun createExpandableMediaPlanAdapter(context: Context, allMediaPlans: MediaPlan, selected: Int): Adapters.ExpandableMediaPlanAdapter {
    return object : Adapters.ExpandableMediaPlanAdapter(context, allMediaPlans, selected) {
      override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var line = convertView
        if (line == null) {
          line = layoutInflater.inflate(R.layout.radiobutton_line, parent, false)
        }
        val product = getChild(groupPosition, childPosition) as MediaPlanProduct
        val radioButton = line!!.findViewById<RadioButton>(R.id.radioButton)
        if (selected != -1 && childPosition == selected) {
          radioButton.isChecked = true
          checkedMediaPlanId = product.id
        } else
          radioButton.isChecked = false
        val label = line.findViewById<TextView>(R.id.text)
        label.text = product.text
        val answer = line.findViewById<TextView>(R.id.text_bottom)
        // Products in the O2CZK currency show no price line. The others show their difference from
        // the current plan through MathEx.roundTo with 2.0, which needs allMediaPlans.currentPlan
        // non-null.
        if (product.currency != "O2CZK") {
          val diffPrice = MathEx.roundTo(product.amount - allMediaPlans.currentPlan!!.amount, 2.0)
          answer.text = context.getString(R.string.dialog_plan_item_month,
                  "+" + AppTools.editAmount(context, diffPrice) + " " + product.currency,
                  AppTools.editAmount(context, product.amount), product.currency)
        } else
          answer.visibility = View.GONE
        return line
      }
    }
  }

  /**
   * Choosing in one list clears the other by replacing both adapters rather than toggling radio
   * buttons in place.
   */
  private fun createMediaTarifList(tarifAdapter: ListAdapter, plansAdapter: ExpandableListAdapter, plan: MediaPlan, nextPlan: MediaPlanProduct?) {
    if (nextPlan != null) {
      val activity = this
      val tarifUc = findViewById<ListView>(R.id.custom_list)
      val plansUc = findViewById<ExpandableListView>(R.id.custom_expandableList)
      tarifUc.visibility = View.VISIBLE
      tarifUc.setAdapter(tarifAdapter)
      tarifUc.setOnItemClickListener { adapterView: AdapterView<*>?, view: View, index: Int, id: Long ->
        val radioButton = view.findViewById<RadioButton>(R.id.radioButton)
        // The tapped button is checked at once; the rebuilt adapter then draws the same state and
        // records the id.
        if (!radioButton.isChecked) radioButton.isChecked = true
        val plan1 = createMediaPlanAdapter(activity, plan.currentPlan!!, arrayOf(nextPlan), index)
        tarifUc.setAdapter(plan1)
        // A new adapter with -1 draws every child unchecked, clearing any choice in the expandable
        // list.
        val plan2 = createExpandableMediaPlanAdapter(activity, plan, -1)
        // The expansion of group 0 is read before setAdapter, because the new adapter starts
        // collapsed, and restored afterwards. The null check covers an expandable list that was
        // never given an adapter.
        val wasExpanded = plansUc.expandableListAdapter != null && plansUc.isGroupExpanded(0)
        plansUc.setAdapter(plan2)
        if (wasExpanded) plansUc.expandGroup(0)
      }
      // The expandable list is shown only when its first group has children; no other group is
      // checked.
      if (plansAdapter.getChildrenCount(0) != 0) {
        plansUc.setAdapter(plansAdapter)
        plansUc.visibility = View.VISIBLE
        plansUc.setOnChildClickListener { expandableListView: ExpandableListView?, view: View, groupPosition: Int, childPosition: Int, id: Long ->
          val plan1 = createMediaPlanAdapter(activity, plan.currentPlan!!, arrayOf(nextPlan), -1)
          tarifUc.setAdapter(plan1)
          val radioButton = view.findViewById<RadioButton>(R.id.radioButton)
          if (radioButton.isChecked) radioButton.isChecked = false
          // The button was just unchecked, so childPosition is passed, and the new adapter checks
          // the clicked child and records its id when drawn.
          val plan2 = createExpandableMediaPlanAdapter(activity, plan, if (radioButton.isChecked) -1 else childPosition)
          plansUc.setAdapter(plan2)
          // Re-expanding is needed because the fresh adapter starts collapsed; returning true
          // marks the click as handled.
          plansUc.expandGroup(0)
          true
        }
      }
    }
  }
}
