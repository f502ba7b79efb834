/*
 * A horizontal strip of tappable metric cells, one per metric type, each showing a name over a
 * value. addMetrics and addMetric create cells keyed by type in metricViews. They skip metrics
 * without a type and types already present. updateMetric and setMetricValue only rebind cells that
 * already exist. Selection is driven by selectedMetric: its setter checks isSelectableMetric, then
 * flags each cell, and each cell's setSelected turns that flag into a text color; taps only report
 * the type to onMetricClickListener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.AppResources
import flipboard.formatting.getMetricName
import flipboard.model.Metric
import flipboard.toolbox.getColorCompat

class MetricBar : LinearLayout {
    /**
     * Keyed by metric type; addMetric uses it to reject duplicates, and the update methods use it
     * to find the cell to rebind.
     */
    val metricViews = mutableMapOf<String, MetricItemView>()

    var onMetricClickListener: ((String) -> Unit)? = null
    /**
     * The default accepts every value, including null; addMetrics replaces it.
     */
    var isSelectableMetric: (String?) -> Boolean = { true }
    var selectedMetric: String? = null
        set(value) {
            // A rejected value leaves both the stored selection and the cells unchanged. An
            // accepted null deselects every cell, and "a" marks only the cell stored under "a".
            if (isSelectableMetric(value)) {
                field = value
                metricViews.forEach { (type, view) ->
                    view.isSelected = value == type
                }
            }
        }

    /**
     * Read each time a cell's selected state is set, so later changes show only on the next
     * selection update.
     */
    var selectedTextColor = context.getColorCompat(AppResources.ColorRes.black)
    var unselectedTextColor = context.getColorCompat(AppResources.ColorRes.gray_light)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        orientation = HORIZONTAL
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (String?) -> Boolean) {
        // Set before the cells are added so it governs every later selectedMetric assignment.
        this.isSelectableMetric = isSelectableMetric
        metrics.forEach { addMetric(it) }
    }

    fun addMetric(metric: Metric) {
        // The type is both the map key and the click payload, so a typeless metric gets no cell.
        val type = metric.type ?: return
        if (!metricViews.containsKey(type)) {
            val metricView = MetricItemView(context)
            metricView.setOnClickListener { onMetricClickListener?.invoke(type) }
            // A selection made before the metrics arrive still shows on the new cell.
            metricView.isSelected = type == selectedMetric
            metricView.bind(getMetricName(metric), metric.value)
            addView(metricView)
            metricViews[type] = metricView
        }
    }

    /**
     * Does nothing and returns null if the type is null or has no cell.
     */
    fun updateMetric(metric: Metric) =
            metric.type?.let { metricViews[it] }?.bind(getMetricName(metric), metric.value)

    /**
     * The name is computed from the type and the count, and the count is shown as its decimal
     * string: 12 shows as "12".
     */
    fun setMetricValue(metricType: String, value: Int) =
            metricViews[metricType]?.bind(getMetricName(metricType, value), value.toString())

    /**
     * Inner so it can read the bar's two text colors.
     */
    inner class MetricItemView constructor(context: Context) : LinearLayout(context) {
        private val nameTextView: TextView by bindView(AppResources.IdRes.metric_name)

        private val valueTextView: TextView by bindView(AppResources.IdRes.metric_value)

        init {
            LayoutInflater.from(context).inflate(AppResources.LayoutRes.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(AppResources.Drawable2.rich_item_grey_selector)
        }

        fun bind(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        // Overridden so the text color follows the selected state along with the selector
        // background.
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
