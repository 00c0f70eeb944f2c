package app.ui.subscription

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data2.EventDatabase
import com.bumptech.glide.Glide
import com.melterex.crookcatcher.R
import com.melterex.crookcatcher.utilities.AppUtils
import java.io.File

/**
 * The captures grid: a header row (view type 0), the captured photos, videos and audio files, newest
 * first (type 1, one grid cell each) and, when shown, the rows of the event log (type 2) in between
 * by time. Selection is kept by path.
 */
class CrooksAdapter(
    private val context: Context,
    private val recyclerView: RecyclerView,
    private val fragment: CrooksFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnSelectionCleared {
        fun onSelectionCleared()
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int, file: String?)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(view: View, position: Int)
    }

    /** One row: a capture (path set) or an event (event set); time orders them. */
    class Item(val type: Int, val path: String?, val event: EventDatabase.EventType?, val time: Long)

    private val prefs = context.getSharedPreferences("com.melterex.crookcatcher_preferences", Context.MODE_PRIVATE)
    private var items: List<Item> = emptyList()
    private var fileCount = 0
    /**
     * Insertion order keeps paths in selection order, and selectedPaths returns them that way; a
     * path is held once.
     */
    private val selected = LinkedHashSet<String>()
    private var showEvents = false
    private var columns = 3
    private var cellSize = 0
    private var emptyView: View? = null
    private var onSelectionCleared: OnSelectionCleared? = null
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    /** Reads the column count (the saved "customColCount", else 3 upright and 5 sideways). */
    fun refreshLayout() {
        // Only wider than tall counts as landscape; a square screen gets the upright default.
        val landscape = context.resources.configuration.screenWidthDp > context.resources.configuration.screenHeightDp
        // A saved count wins in both orientations.
        columns = prefs.getInt("customColCount", if (landscape) 5 else 3)
        updateSpanCount(columns)
    }

    fun columnCount(): Int = columns

    fun setColumnCount(count: Int) {
        columns = count
    }

    /** Square cells: the list's width split into the given number of columns. */
    fun updateSpanCount(spanCount: Int) {
        // Before the first layout the list has width 0, so the screen width stands in.
        val width = if (recyclerView.width > 0) recyclerView.width else context.resources.displayMetrics.widthPixels
        // For example, 1080px wide with 16px padding on each side and 3 columns gives (1080 - 32)
        // / 3 = 349px. A count of 0 or less is treated as 1.
        cellSize = (width - recyclerView.paddingLeft - recyclerView.paddingRight) / spanCount.coerceAtLeast(1)
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        updateEmptyView()
    }

    fun setOnSelectionCleared(listener: OnSelectionCleared?) {
        onSelectionCleared = listener
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) {
        onItemLongClickListener = listener
    }

    fun release() {
        emptyView = null
        onSelectionCleared = null
        onItemClickListener = null
        onItemLongClickListener = null
    }

    fun setShowEvents(show: Boolean) {
        showEvents = show
    }

    fun isShowingEvents(): Boolean = showEvents

    /** Lists the captures on disk again (and the events when shown); selected paths that are gone drop out. */
    fun reloadData() {
        val rows = AppUtils.getAllFiles(context, true, true, true, true, true)
            .map { Item(1, it, null, File(it).lastModified()) }
            .toMutableList()
        // Counted before events are added, so the header count and the empty view reflect captures
        // only.
        fileCount = rows.size
        if (showEvents) {
            rows += EventDatabase.readEvents(context).map { Item(2, null, it.first, it.second) }
        }
        // The sort is stable, so at equal times captures stay ahead of events.
        rows.sortByDescending { it.time }
        // With no captures the list is empty, even when events exist. Otherwise the header takes
        // position 0, outside the sort.
        items = if (fileCount == 0) emptyList() else listOf(Item(0, null, null, 0)) + rows
        // This must follow the new items, since it prunes the selection against their paths.
        retainSelection()
        notifyDataSetChanged()
        updateEmptyView()
    }

    /**
     * The header and events have no path, so a null path never matches; the result is -1 when
     * absent.
     */
    fun indexOfPath(path: String?): Int = items.indexOfFirst { it.path != null && it.path == path }

    /**
     * Null for the header, for events and for positions out of range.
     */
    fun itemAt(position: Int): String? = items.getOrNull(position)?.path

    /** Selects the capture at this path, or unselects it when it is selected. */
    fun selectItem(path: String?) {
        if (path == null) return
        // remove returns false when the path is absent, so one call toggles it.
        if (!selected.remove(path)) selected.add(path)
        val index = indexOfPath(path)
        // A path not in the list still changes the selection, but nothing is redrawn.
        if (index >= 0) notifyItemChanged(index)
    }

    fun selectAll() {
        // Only captures carry a path, so the header and events are never selected.
        items.forEach { if (it.path != null) selected.add(it.path) }
        notifyDataSetChanged()
    }

    fun selectedCount(): Int = selected.size

    fun selectedPaths(): MutableList<String?> = selected.toMutableList()

    fun clearSelection() {
        selected.clear()
        notifyDataSetChanged()
    }

    /** Takes the selected captures whose files are gone out of the list. */
    fun removeDeletedItems() {
        // Only selected paths are checked; other files removed from disk stay until reloadData.
        val deleted = selected.filter { !File(it).exists() }.toSet()
        if (deleted.isEmpty()) return
        // The old header is dropped here and rebuilt below, so its count matches; event rows stay.
        val rows = items.filter { it.type != 0 && (it.path == null || it.path !in deleted) }
        fileCount = rows.count { it.type == 1 }
        items = if (fileCount == 0) emptyList() else listOf(Item(0, null, null, 0)) + rows
        retainSelection()
        notifyDataSetChanged()
        updateEmptyView()
    }

    private fun retainSelection() {
        val hadSelection = selected.isNotEmpty()
        selected.retainAll(items.mapNotNull { it.path }.toSet())
        // The listener fires only when a non-empty selection empties here, never from
        // clearSelection.
        if (hadSelection && selected.isEmpty()) onSelectionCleared?.onSelectionCleared()
    }

    private fun updateEmptyView() {
        emptyView?.visibility = if (fileCount == 0) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Any type other than 0 and 2 gets a capture cell.
            0 -> HeaderHolder(inflater.inflate(R.layout.crooks_header_item, parent, false))
            2 -> EventHolder(inflater.inflate(R.layout.crooks_event_item, parent, false))
            else -> CaptureHolder(inflater.inflate(R.layout.crooks_grid_item, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is HeaderHolder -> holder.count.text = context.getString(R.string.crooks_n_captures, fileCount)
            is EventHolder -> {
                // Rows built here give type 2 an event and type 1 a path, which the !! rely on.
                holder.label.setText(item.event!!.labelResId)
                holder.date.text = AppUtils.formatDateTime(context, item.time)
            }
            is CaptureHolder -> holder.bind(item.path!!)
        }
    }

    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val count: TextView = view.findViewById<TextView>(R.id.crooks_header_count)!!
    }

    private class EventHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = view.findViewById<TextView>(R.id.crooks_event_label)!!
        val date: TextView = view.findViewById<TextView>(R.id.crooks_event_date)!!
    }

    private inner class CaptureHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById<ImageView>(R.id.crooks_item_image)!!
        val kind: ImageView = view.findViewById<ImageView>(R.id.crooks_item_kind)!!
        val selectedOverlay: View = view.findViewById<View>(R.id.crooks_item_selected)!!
        val check: View = view.findViewById<View>(R.id.crooks_item_check)!!

        fun bind(path: String) {
            // Only the height is set; the grid span gives the width.
            image.layoutParams.height = cellSize
            // The file kinds as AppUtils names them: isVideoFile holds the photo suffixes,
            // isMp4File the video's, isJpegFile the audio's.
            if (AppUtils.isJpegFile(path)) {
                // Clearing first stops an earlier image load on a recycled holder from filling the
                // audio cell.
                Glide.with(context).clear(image)
                image.setImageDrawable(null)
                kind.setImageResource(R.drawable.ic_crooks_audio)
            } else {
                // The image is decoded at the cell size and cropped to fill the square.
                Glide.with(context).load(File(path)).override(cellSize).centerCrop().into(image)
                if (AppUtils.isMp4File(path)) kind.setImageResource(R.drawable.ic_crooks_video) else kind.setImageDrawable(null)
            }
            val isSelected = path in selected
            selectedOverlay.visibility = if (isSelected) View.VISIBLE else View.GONE
            check.visibility = if (isSelected) View.VISIBLE else View.GONE

            // The position is read at click time, so it follows moves made since binding. It can
            // be RecyclerView.NO_POSITION (-1) while the list changes.
            itemView.setOnClickListener { v -> onItemClickListener?.onItemClick(v, bindingAdapterPosition, path) }
            itemView.setOnLongClickListener { v ->
                onItemLongClickListener?.onItemLongClick(v, bindingAdapterPosition)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }
}
