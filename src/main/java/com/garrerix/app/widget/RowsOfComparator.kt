package com.garrerix.app.widget

import kotlin.collections.IndexedValue
import kotlin.comparisons.compareValues

/** Orders indexed matchups by position, with finished ones pushed 1000 places back. */
internal object RowsOfComparator : Comparator<IndexedValue<WidgetModel.Matchup>> {
    /**
     * A finished row at index 2 ranks 1002, so it sorts behind an unfinished row at index 50,
     * which ranks 50.
     */
    private fun rank(row: IndexedValue<WidgetModel.Matchup>): Int = (if (row.value.done) 1000 else 0) + row.index

    override fun compare(a: IndexedValue<WidgetModel.Matchup>, b: IndexedValue<WidgetModel.Matchup>): Int =
        compareValues(rank(a), rank(b))
}
