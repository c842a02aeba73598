/*
 * Builds the Android list adapters that turn account metadata, media folders and media plan
 * products into rows. Each adapter inflates its row layout only when the list offers no recycled
 * view, then refills that view on every call. Account rows pass icon and text filling to UITools.
 * The folder adapter keeps a selection list that its row click listeners change, and it flips a
 * preference flag on each click. The media expandable adapter sets its checkboxes from the photo
 * and video sync preferences.
 */
package com.pellera.android.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ExpandableListAdapter
import android.widget.ListAdapter
import android.widget.TextView
import com.pellera.android.AppResources
import com.pellera.android.api.media.MediaTools
import com.pellera.android.toolkit.UITools

object Adapters {
  fun createAccountListAdapter(
    context: Context,
    accounts: List<LabelledAccountInfoWithMeta>,
    savedAccounts: List<LabelledAccountInfoWithMeta>
  ): ArrayAdapter<LabelledAccountInfoWithMeta> {
    return object : ArrayAdapter<LabelledAccountInfoWithMeta>(context, AppResources.layout.account_list, accounts) {
      val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

      /**
       * Recycled views keep the last row's state, so every bind sets the checkbox, icon and fields
       * again, passing savedAccounts through for the checkbox step.
       */
      private fun getView(position: Int, convertView: View?, parent: ViewGroup, isDropDown: Boolean): View {
        val view = convertView ?: layoutInflater.inflate(AppResources.layout.account_list, parent, false)
        // The list type excludes nulls, so the non-null assertion holds for any position the list
        // asks for.
        val accountMeta = getItem(position)!!

        UITools.run {
          restoreSavedCheckboxes(view, accountMeta, savedAccounts)
          setIconToAccount(view, accountMeta, true)
          setAccountsFields(view, accountMeta, plainForm = false)

        }
        return view
      }

      /**
       * getDropDownView is not overridden here, so drop-down rows fall back to ArrayAdapter's own
       * handling.
       */
      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent, true)
      }
    }
  }

  fun createDefaultAccountSpinnerAdapter(
    context: Context,
    accountsToSpinner: ArrayList<LabelledAccountInfoWithMeta>
  ): ArrayAdapter<LabelledAccountInfoWithMeta> {
    // The resource id 0 is never inflated by ArrayAdapter, because both getView and
    // getDropDownView are overridden and inflate account_spinner themselves.
    return object : ArrayAdapter<LabelledAccountInfoWithMeta>(
      context, 0,
      accountsToSpinner
    ) {
      val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

      private fun getView(position: Int, convertView: View?, parent: ViewGroup, isDropDown: Boolean): View {
        val view = convertView ?: layoutInflater.inflate(AppResources.layout.account_spinner, parent, false)
        val accountMeta = getItem(position)!!
        val accountInfo = view.findViewById(AppResources.id.label_view) as TextView
        // Only the label is written, so the closed spinner and its drop-down rows show the same
        // text.
        accountInfo.setText(accountMeta.label)

        return view
      }

      override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent, false)
      }

      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent, true)
      }

    }
  }

  /**
   * Shows folders with a checkbox, a label and a count. selectedFolders first holds the caller's
   * list itself, so checking a folder adds to that list. The first uncheck replaces it with a
   * filtered copy, so read selections from selectedFolders, not from the list that was passed in.
   */
  class FolderListAdapter(
    context: Context,
    val allFolders: List<MediaFolder>,
    savedSelectedFolder: MutableList<MediaFolder>
  ) :
    ArrayAdapter<MediaFolder>(context, AppResources.layout.account_list, allFolders) {
    private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Used only to toggle changedFolders when a row is clicked.
     */
    val prefs = Preferences(context)
    var selectedFolders: MutableList<MediaFolder> = savedSelectedFolder

    private fun getView(position: Int, view: View?, parent: ViewGroup, isPreview: Boolean): View {
      val view = view ?: layoutInflater.inflate(AppResources.layout.account_list, parent, false)
      val folderMeta = getItem(position)!!
      val checkBox = view.findViewById(AppResources.id.checkBox) as CheckBox

      // Checked state comes from selectedFolders on every bind, so recycled rows show the current
      // selection and not a stale one.
      checkBox.isChecked = MediaTools.isFolderSaved(folderMeta, selectedFolders)

      // Folders sharing a name are labelled with their path as well
      val dups = allFolders.count({ f -> f.name == folderMeta.name })
      // For example, folders named Camera at two paths give dups = 2, so each label is built from
      // name and path; a lone Screenshots folder keeps its plain name. Null names or paths are
      // passed as empty strings, and two folders with null names also count as duplicates.
      var label = if (dups > 1) MediaTools.setMediaFolderLabel(Pair(folderMeta.name ?: "", folderMeta.path ?: "")) else folderMeta.name

      val accountInfo = view.findViewById(AppResources.id.label_view) as TextView
      accountInfo.setTextSize(15f)
      accountInfo.setTypeface(null, Typeface.BOLD)
      accountInfo.setText(label)
      accountInfo.setTextColor(Color.DKGRAY)

      // The count follows the localized prefix, so a count of 12 shows as the login_count text,
      // then ": 12".
      val info = "${context.getString(AppResources.string.login_count)}: ${folderMeta.count}"

      val infoView = view.findViewById(AppResources.id.info_view) as TextView
      infoView.setTextSize(13f)
      infoView.setText(info)
      infoView.setTextColor(Color.GRAY)

      // A new listener is set on every bind and replaces the one from the recycled row, so it
      // always acts on this row's checkbox and folderMeta.
      view.setOnClickListener {
        if (checkBox.isChecked) {
          checkBox.isChecked = false
          // Keeps entries whose path differs from the clicked one; entries without a path are
          // matched by name instead. So a saved folder with a null path and the same name is
          // removed.
          selectedFolders = selectedFolders
            .filter { folder ->
              if (folder.path != null) folder.path != folderMeta.path else folder.name != folderMeta.name
            }
            .toMutableList()
        } else {
          checkBox.isChecked = true
          // Only reached while the box shows unchecked, which on bind means isFolderSaved reported
          // the folder as not saved.
          selectedFolders.add(folderMeta)
        }
        // The flag is flipped, not set, so observers see a change on each click, and two clicks
        // restore its earlier value.
        prefs.changedFolders = !prefs.changedFolders
      }
      return view
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
      return this.getView(position, view, parent, true)
    }
  }


  fun createFolderListAdapter(
    view: View,
    allFolders: List<MediaFolder>,
    savedFolders: MutableList<MediaFolder>
  ): ListAdapter {
    val ctx = view.context
    // The adapter takes its context from the view that hosts the list.
    return FolderListAdapter(ctx, allFolders, savedFolders)
  }

  /**
   * Shows parentGroup as the only group, with the same children under it; groupPosition is ignored
   * because getGroupCount is 1.
   */
  fun createMediaExpandableAdapter(
    context: Context, parentGroup: LabelledAccountInfoWithMeta,
    children: Array<LabelledAccountInfoWithMeta>
  ): ExpandableListAdapter {

    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val prefs = Preferences(context)
    return object : BaseExpandableListAdapter() {
      override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
      ): View {
        val v = convertView ?: layoutInflater.inflate(AppResources.layout.account_list, parent, false)

        // Indents child rows by 100 pixels so they sit under the group row.
        v.setPadding(100, 0, 0, 0)

        val account = getChild(groupPosition, childPosition) as LabelledAccountInfoWithMeta

        val checkBox = v.findViewById(AppResources.id.checkBox) as CheckBox

        // A child whose name is "photos" shows photosSyncEnabled; every other child shows
        // videosSyncEnabled.
        checkBox.isChecked = if (account.name == "photos") prefs.photosSyncEnabled else prefs.videosSyncEnabled

        UITools.run {
          setIconToAccount(v, account, false)
          setAccountsFields(v, account, plainForm = false)
        }
        return v
      }

      override fun getChildrenCount(gropuPosition: Int): Int {
        return children.size
      }

      override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val v = convertView ?: layoutInflater.inflate(AppResources.layout.account_list, parent, false)
        val account = getGroup(groupPosition)

        val checkBox = v.findViewById(AppResources.id.checkBox) as CheckBox

        // Group checkbox is checked when either sync setting is on; the two branches together
        // cover every combination.
        when {
          !prefs.photosSyncEnabled && !prefs.videosSyncEnabled -> {
            checkBox.isChecked = false
          }

          prefs.photosSyncEnabled || prefs.videosSyncEnabled -> {
            checkBox.isChecked = true
          }
        }


        UITools.run {
          setIconToAccount(v, account, true)
          setAccountsFields(v, account, plainForm = false)
        }

        return v
      }

      override fun getChild(groupPosition: Int, childPosition: Int): LabelledAccountInfoWithMeta? {
        // Indexing children directly works because there is a single group.
        return children[childPosition]
      }

      override fun getGroup(groupPosition: Int): LabelledAccountInfoWithMeta {
        return parentGroup

      }

      override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
      }

      override fun getGroupCount(): Int {
        return 1
      }

      override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
      }

      // Ids equal positions, and the children array is fixed for this adapter's life, so each id
      // keeps pointing at the same row.
      override fun hasStableIds(): Boolean {
        return true
      }

      override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
      }

    }
  }

  fun createNoPermissionAdapter(
    context: Context,
    account: LabelledAccountInfoWithMeta
  ): ArrayAdapter<LabelledAccountInfoWithMeta> {
    // Single-row adapter that shows the account label with a no-permission message in place of the
    // usual info text.
    return object : ArrayAdapter<LabelledAccountInfoWithMeta>(
      context, AppResources.layout.account_list,
      arrayOf(account)
    ) {
      val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: layoutInflater.inflate(AppResources.layout.account_list, parent, false)
        val accountMeta = getItem(position)!!

        UITools.run {
          // The ignoreIcon argument is set to true here, while the label and info text are written
          // directly below.
          setIconToAccount(view, accountMeta, ignoreIcon = true)

          val labelsView = view.findViewById(AppResources.id.label_view) as TextView
          labelsView.text = accountMeta.label

          val infoView = view.findViewById(AppResources.id.info_view) as TextView
          infoView.text = context.getString(AppResources.string.settings_no_permision_info)
        }
        return view
      }

    }
  }


  /**
   * Leaves getChildView to subclasses, which also receive checked. It has one toggle group, and
   * its children are the mediaPlan entries. Any child or count lookup throws if mediaPlan is null.
   */
  abstract class ExpandableMediaPlanAdapter(
    val context: Context, val input: MediaPlan, val checked: Int
  ) : BaseExpandableListAdapter() {
    val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getChildrenCount(groupPosition: Int): Int {
      return input.mediaPlan!!.size
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
      val view = convertView ?: layoutInflater.inflate(AppResources.layout.more, parent, false)
      val textView = view.findViewById(AppResources.id.readOnlyAccounts) as TextView
      // Shows the hide text while the group is expanded and the more text while collapsed, so the
      // row works as a toggle label.
      val textValue = context.getString(
        if (isExpanded)
          AppResources.string.dialog_plan_hide
        else
          AppResources.string.dialog_plan_more
      )
      textView.setText(textValue)
      return view
    }

    override fun getChild(groupPosition: Int, childPosition: Int): MediaPlanProduct {
      return input.mediaPlan!!.get(childPosition)
    }

    /**
     * The group row gets its text from getGroupView, so the group object carries no data.
     */
    override fun getGroup(groupPosition: Int): String {
      return ""
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
      return childPosition.toLong()
    }

    override fun getGroupCount(): Int {
      return 1
    }

    override fun getGroupId(groupPosition: Int): Long {
      return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
      return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
      return true
    }
  }
}
