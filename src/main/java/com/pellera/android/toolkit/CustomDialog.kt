/*
 * Wraps a Dialog around a layout inflated in the constructor and looks up its title, message,
 * bottom message, checkbox, three buttons and custom containers. Callers configure it step by
 * step: buttons, checkbox, a custom view or a pair of media plan lists, and listeners. They then
 * call show(), which sizes the buttons from buttonsCount and may cap the custom message's scroll
 * height when customMessageSet is true. The two adapter factories rebuild the plan lists on each
 * click and record the chosen product in checkedMediaPlanId while rows are drawn. Buttons and
 * custom content must be set before show(), because show() reads the state they leave behind.
 */
package com.pellera.android.toolkit

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import com.pellera.android.AppResources
import com.pellera.android.app.Adapters
import com.pellera.android.app.MathEx
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.MediaPlanProduct

/**
 * The constructor fills the title and message at once. The bottom message is set only when
 * bottomMessageText is non-empty; otherwise its text is left as the layout defines it.
 */
class CustomDialog(val context: Context, val titleText: CharSequence,
                   val messageText: String, val messageLeftAlign: Boolean, val bottomMessageText: String) {
    var li: LayoutInflater? = null
    var dialogView: View? = null
    var metrics : DisplayMetrics? = null
    var positiveButton: Button? = null
    var neutralButton: Button? = null
    var negativeButton: Button? = null
    var checkBox: CheckBox? = null
    var title: TextView? = null
    var message : TextView? = null
    var bottomMessage : TextView? = null
    var customMessage : LinearLayout? = null
    var customListView : ListView? = null
    var customExpandableListView : ExpandableListView? = null
    /**
     * Written only from inside the adapters' row rendering, so it holds the id of the last checked
     * product that was drawn, or 0 if no checked row has been drawn yet.
     */
    var checkedMediaPlanId = 0

    /**
     * Raised once by each button setter call, so calling the same setter twice counts that button
     * twice; show() uses the total to pick button widths and text sizes.
     */
    var buttonsCount = 0
    /**
     * Set by setCustomMessage and read by show() to decide whether to cap the scroll area's
     * height.
     */
    var customMessageSet : Boolean = false
    var dialog : Dialog? = null

    init {
        li = LayoutInflater.from(context)
        // Inflated with no parent, so the root's layout params come from the Dialog once it
        // becomes the content view.
        dialogView = li!!.inflate(AppResources.layout.custom_dialog, null, false)
        metrics = context.resources.displayMetrics
        positiveButton = dialogView!!.findViewById(AppResources.id.positive_button)
        neutralButton = dialogView!!.findViewById(AppResources.id.neutral_button)
        negativeButton = dialogView!!.findViewById(AppResources.id.negative_button)
        checkBox = dialogView!!.findViewById(AppResources.id.checkbox)
        title = dialogView!!.findViewById(AppResources.id.title)
        message = dialogView!!.findViewById(AppResources.id.message)
        bottomMessage = dialogView!!.findViewById(AppResources.id.bottom_message)
        customMessage = dialogView!!.findViewById(AppResources.id.custom_message)
        customExpandableListView = dialogView!!.findViewById(AppResources.id.custom_expandableList)
        dialog = Dialog(context, AppResources.style.Theme_Transparent_Dialog)

        dialog!!.setContentView(dialogView!!)

        title!!.text = titleText
        message!!.text = messageText

        title!!.setTextColor(Color.BLACK)
        message!!.setTextColor(Color.BLACK)
        bottomMessage!!.setTextColor(Color.BLACK)

        // When this is false the message keeps whatever gravity the layout gives it.
        if (messageLeftAlign) {
            message!!.gravity = Gravity.LEFT
        }

        // Any non-empty text is shown and turned red, except the two hint strings compared below,
        // which keep black.
        if (bottomMessageText != "") {
            bottomMessage!!.text = bottomMessageText
            bottomMessage!!.visibility = View.VISIBLE

            // these hint messages keep the default color
            if ((bottomMessageText != context.getString(AppResources.string.sync_success_slowSync_message_hint)) &&
                    (bottomMessageText != context.getString(AppResources.string.dialog_required_sync_bottom))) {
                bottomMessage!!.setTextColor(Color.RED)
            }
        }
    }

    /**
     * Child rows show a radio button checked only when childPosition equals checked; passing -1
     * leaves every child unchecked. Drawing the checked row stores its product id in
     * checkedMediaPlanId.
     */
    fun createExpandableMediaPlanAdapter(context : Context, input: MediaPlan, checked: Int) : Adapters.ExpandableMediaPlanAdapter {
        return object : Adapters.ExpandableMediaPlanAdapter(context, input, checked) {
            override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                                      convertView: View?, parent: ViewGroup): View {
                var convertView = convertView

                // Reuses a recycled row when one is given and inflates a new one only otherwise.
                if (convertView == null) {
                    val li = this.layoutInflater
                    convertView = li.inflate(AppResources.layout.radiobutton_line, parent, false)
                }

                val product = getChild(groupPosition, childPosition) as MediaPlanProduct

                val radioButton = convertView!!.findViewById(AppResources.id.radioButton) as RadioButton
                if (checked != -1) {
                    if (childPosition == checked) {
                        radioButton.isChecked = true
                        checkedMediaPlanId = product.id
                    }
                    else {
                        radioButton.isChecked = false
                    }
                }
                else {
                    radioButton.isChecked = false
                }

                val text = convertView.findViewById(AppResources.id.text) as TextView
                text.text = product.text
                val textBottom = convertView.findViewById(AppResources.id.text_bottom) as TextView
                var bottomText = ""
                // For products in any other currency, the second line shows the difference from
                // input.currentPlan, with a "+" prefix even when the difference is negative, plus
                // the product's own amount. Products whose currency equals this value hide that
                // line instead.
                if (product.currency != "O2CZK") {
                    val diff = product.amount - input.currentPlan!!.amount
                    val diffRounded = MathEx.roundTo(diff, 2.0)
                    bottomText = context.getString(AppResources.string.dialog_plan_item_month,
                            "+" + AppTools.editAmount(context, diffRounded) + " " + product.currency,
                            AppTools.editAmount(context, product.amount), product.currency)
                    textBottom.text = bottomText
                }
                else {
                    textBottom.visibility = View.GONE
                }

                return convertView
            }
        }
    }

    /**
     * Unlike the expandable adapter, any checked value other than -1 checks every row, not just
     * the row at that position, and stores each drawn product's id. current must be non-null
     * whenever a row's currency differs from the value tested below.
     */
    fun createMediaPlanAdapter(context : Context, current: MediaPlanProduct?, next: Array<MediaPlanProduct>, checked: Int) : ArrayAdapter<MediaPlanProduct> {
        return object : ArrayAdapter<MediaPlanProduct>(context, AppResources.layout.radiobutton_line, next) {
            val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                var convertView = convertView

                if (convertView == null) {
                    val li = this.layoutInflater
                    convertView = li.inflate(AppResources.layout.radiobutton_line, parent, false)
                }

                val product = getItem(position)

                val radioButton = convertView!!.findViewById(AppResources.id.radioButton) as RadioButton
                // checked is compared only with -1 here; its value does not pick a row.
                if (checked != -1) {
                    radioButton.isChecked = true
                    checkedMediaPlanId = product!!.id
                }
                else {
                    radioButton.isChecked = false
                }

                val text = convertView.findViewById(AppResources.id.text) as TextView
                text.text = product!!.text
                val textBottom = convertView.findViewById(AppResources.id.text_bottom) as TextView
                if (product.currency != "O2CZK") {
                    val diff = product.amount - current!!.amount
                    val diffRounded = MathEx.roundTo(diff, 2.0)
                    val bottomText = context.getString(AppResources.string.dialog_plan_item_month,
                            "+" + AppTools.editAmount(context, diffRounded) + " " + product.currency,
                            AppTools.editAmount(context, product.amount), product.currency)
                    textBottom.text = bottomText
                }
                else {
                    textBottom.visibility = View.GONE
                }

                return convertView
            }

        }
    }

    /**
     * Safe to call repeatedly; dismissing a Dialog that is not showing has no effect.
     */
    fun dismiss() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    /**
     * The checkbox becomes visible only through this call, and the listener is attached after the
     * initial value is set, so setting that value does not trigger it.
     */
    fun setCheckbox(value : Boolean, checkBoxText : String, listener : CompoundButton.OnCheckedChangeListener) {
        checkBox!!.isChecked = value
        checkBox!!.text = checkBoxText
        checkBox!!.setOnCheckedChangeListener(listener)
        checkBox!!.visibility = View.VISIBLE
    }

    /**
     * With a product, that product is shown as a single-row list and the alternatives as group 0
     * of the expandable list, with clicks keeping exactly one of them checked. Without a product,
     * only the message text is replaced.
     */
    fun setCustomMessageWithList(listAdapter : ListAdapter,
                                 expandableListAdapter : ExpandableListAdapter, input : MediaPlan,
                                 product: MediaPlanProduct?) {
        if (product != null) {
            customListView = dialogView!!.findViewById(AppResources.id.custom_list)
            customListView!!.visibility = View.VISIBLE
            customListView!!.adapter = listAdapter
            // Clicking the single row rebuilds it as checked with a non-negative position. The
            // expandable list is rebuilt with -1 so that none of its children stay checked.
            customListView!!.setOnItemClickListener { parent, v, position, id ->
                val radioButton = v.findViewById(AppResources.id.radioButton) as RadioButton
                if (!radioButton.isChecked) radioButton.isChecked = true
                val newAdapter = createMediaPlanAdapter(context, input.currentPlan!!, arrayOf(product), position)
                customListView!!.adapter = newAdapter
                // setAdapter collapses groups, so the expanded state of group 0 is read first and
                // restored afterward.
                val wasExpanded = customExpandableListView!!.isGroupExpanded(0)
                val newAdapterExpandable = createExpandableMediaPlanAdapter(context, input, -1)
                customExpandableListView!!.setAdapter(newAdapterExpandable)

                if (wasExpanded) {
                    customExpandableListView!!.expandGroup(0)
                }
                AppTools.setListViewHeight(customExpandableListView!!)
            }

            // The expandable list is attached and shown only when group 0 has children; otherwise
            // it keeps its layout visibility and none of these listeners are set.
            if (expandableListAdapter.getChildrenCount(0) != 0) {
                customExpandableListView!!.setAdapter(expandableListAdapter)
                customExpandableListView!!.visibility = View.VISIBLE
                customExpandableListView!!.setOnGroupExpandListener {
                    val param = customExpandableListView!!.layoutParams
                    /* expandable list view has max height */
                    param.height = Math.round((metrics!!.heightPixels / 4).toDouble() - 10).toInt()
                    customExpandableListView!!.isScrollbarFadingEnabled = false
                    customExpandableListView!!.layoutParams = param
                    customExpandableListView!!.requestLayout()
                }
                // Collapsing hands the height back to AppTools.setListViewHeight.
                customExpandableListView!!.setOnGroupCollapseListener {
                    AppTools.setListViewHeight(customExpandableListView!!)
                }
                //set onClick listener for child views
                customExpandableListView!!.setOnChildClickListener { parent, clickedView, group, position, id ->
                    //refresh checked item
                    val newAdapter = createMediaPlanAdapter(context, input.currentPlan!!, arrayOf(product), -1)
                    // On a child click the single row is rebuilt unchecked, moving the selection
                    // into the expandable list.
                    customListView!!.adapter = newAdapter
                    val radioButton = clickedView.findViewById(AppResources.id.radioButton) as RadioButton
                    if (radioButton.isChecked) radioButton.isChecked = false
                    // The previous line leaves the button unchecked, so this always receives
                    // position and the clicked child becomes the checked one.
                    val newAdapterExpand = createExpandableMediaPlanAdapter(context, input,
                            if (radioButton.isChecked) -1 else position)
                    customExpandableListView!!.setAdapter(newAdapterExpand)

                    customExpandableListView!!.expandGroup(0)
                    // Returning true marks the child click as handled.
                    true
                }
            }
        }
        else {
            message!!.text = context.getString(AppResources.string.dialog_plan_full)
        }
    }

    fun setOnCancelListener(listener : DialogInterface.OnCancelListener) {
        dialog!!.setOnCancelListener(listener)
    }

    /**
     * Call after all button setters. Button widths, text sizes and the scroll cap are computed
     * only here, from buttonsCount and customMessageSet.
     */
    fun show() {
        // Values are in dp. Any count outside 1 to 3, including 0, gives 0, which sets both the
        // minimum and the maximum width of all three buttons to 0.
        val widthDp =  when(buttonsCount) {
            1, 2 -> 130
            3 -> 80
            else -> 0
        }

        // With a single button, only the positive button gets wrap_content params, whichever
        // setter was actually called.
        if (buttonsCount == 1) {
            val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            positiveButton!!.layoutParams = params
        }
        if (buttonsCount == 2) {
            positiveButton!!.textSize = 14.toFloat()
            neutralButton!!.textSize = 14.toFloat()
            negativeButton!!.textSize = 14.toFloat()
        }
        if (buttonsCount == 3) {
            positiveButton!!.textSize = 11.toFloat()
            neutralButton!!.textSize = 11.toFloat()
            negativeButton!!.textSize = 11.toFloat()
        }

        // Converts dp to pixels and rounds up; for example, at density 2.0 with three buttons, 2.0
        // * 80 = 160 pixels for both the minimum and the maximum width.
        val width = Math.ceil(metrics!!.density.toDouble() * widthDp).toInt()
        positiveButton!!.minWidth = width
        neutralButton!!.minWidth = width
        negativeButton!!.minWidth = width
        positiveButton!!.maxWidth = width
        neutralButton!!.maxWidth = width
        negativeButton!!.maxWidth = width

        /* Max height for message scroll. */
        /* <ScrollView> doesn't support layout_weight. */
        if (customMessageSet) {
            val linearContent = customMessage!!.getChildAt(0) as LinearLayout
            // customMessage's first child must be a LinearLayout, or the cast above throws. The
            // cap applies only when that layout has more than 7 children and there is a bottom
            // message.
            if ((linearContent.childCount > 7) && (bottomMessageText != "")) {
                val scrollContent =
                    dialogView!!.findViewById(AppResources.id.custom_message_scroll) as ScrollView
                val param = scrollContent.layoutParams
                // A third of the screen height minus 10; for example, 1920 / 3.0 = 640, then 640 -
                // 10 = 630 pixels.
                param.height =
                    Math.round(metrics!!.heightPixels * 1 / 3.toDouble() - 10).toInt()
                scrollContent.isScrollbarFadingEnabled = false
                scrollContent.layoutParams = param
                scrollContent.requestLayout()
            }
        }

        // context must be an Activity, or this cast throws. Nothing is shown while that Activity
        // is finishing.
        if (!(context as Activity).isFinishing) {
            dialog!!.show()
        }
    }

    /**
     * Hides the message when messageText is empty. Each call appends another view to
     * customMessage, and show() only inspects the first child.
     */
    fun setCustomMessage(customView: View) {
        if (messageText != "") {
            message!!.visibility = View.VISIBLE
        }
        else {
            message!!.visibility = View.GONE
        }
        customMessage!!.visibility = View.VISIBLE
        customMessage!!.addView(customView)
        customMessageSet = true
    }

    fun setNegativeButton(buttonText: String, listener: View.OnClickListener) {
        negativeButton!!.text = buttonText
        negativeButton!!.setOnClickListener(listener)
        negativeButton!!.visibility = View.VISIBLE
        // Each of the three button setters makes its button visible and adds one to buttonsCount.
        buttonsCount ++
    }

    fun setNeutralButton(buttonText: String, listener: View.OnClickListener) {
        neutralButton!!.text = buttonText
        neutralButton!!.setOnClickListener(listener)
        neutralButton!!.visibility = View.VISIBLE
        buttonsCount ++
    }

    fun setPositiveButton(buttonText: String, listener: View.OnClickListener) {
        positiveButton!!.text = buttonText
        positiveButton!!.setOnClickListener(listener)
        positiveButton!!.visibility = View.VISIBLE
        buttonsCount ++
    }
}
