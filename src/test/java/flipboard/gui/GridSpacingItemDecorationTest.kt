package flipboard.gui

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class GridSpacingItemDecorationTest {
    /** The left, top and right offsets of each of seven cells in a grid of three columns. */
    private fun offsets(): List<List<Int>> {
        val context = RuntimeEnvironment.getApplication()
        val grid = GridLayoutManager(context, 3)
        val recycler = RecyclerView(context).apply {
            layoutManager = grid
            addItemDecoration(GridSpacingItemDecoration(context, 3))
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                        object : RecyclerView.ViewHolder(View(parent.context).apply { minimumHeight = 30 }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun getItemCount() = 7
            }
        }
        recycler.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 900, 900)
        return (0 until 7).map { position ->
            val rect = Rect()
            grid.calculateItemDecorationsForChild(grid.findViewByPosition(position)!!, rect)
            listOf(rect.left, rect.top, rect.right)
        }
    }

    @Test
    fun spreadsTheGapOverNeighboursAndLeavesTheFirstRowAtTheTop() {
        // 2dp is 6px here: each cell gives up 4px of side gap, shared so neighbours meet at 6px;
        // rows after the first get the top gap.
        val expected = listOf(listOf(0, 0, 4), listOf(2, 0, 2), listOf(4, 0, 0), listOf(0, 6, 4), listOf(2, 6, 2), listOf(4, 6, 0), listOf(0, 6, 4))
        assertEquals(expected, offsets())
    }
}
