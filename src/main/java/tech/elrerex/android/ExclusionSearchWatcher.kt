/*
 * Re-runs the exclusion list filter on every edit, passing the whole current query rather than the
 * changed span to rebuildExclusionsList together with the container, entries, selection set and
 * counter view.
 */
package tech.elrerex.android

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

internal class ExclusionSearchWatcher(
    private val listContainer: LinearLayout,
    private val activity: MainActivity,
    private val entries: List<MainActivity.InstalledAppEntry>,
    private val selected: MutableSet<String>,
    private val counterView: TextView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        // A null Editable becomes an empty query, so clearing the field refilters with an empty
        // string.
        rebuildExclusionsList(listContainer, activity, entries, selected, counterView, s?.toString().orEmpty())
    }
}
