/*
 * Renders one entry of a scan result list: the composable extension looks up a name/value pair by
 * index, derives a review flag through needsReview, and wraps ScanResultRow in a clickable Surface
 * whose tap toggles an expanded flag.
 */
package app.solsalio.mobile

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class NativeDeviceScanItem(
    private val items: List<Pair<String, String>>,
    private val amber: Color,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // Each pair is read as the check's name first, then its value.
        val (name, value) = items[index]
        // Kept with remember only, so each row starts collapsed and loses its expanded state when
        // it leaves composition, for example when scrolled out of a lazy list.
        var expanded by remember { mutableStateOf(false) }
        val needsReview = needsReview(name, value)
        Surface(
            onClick = { expanded = !expanded },
            shape = MaterialTheme.shapes.medium,
        ) {
            ScanResultRow(
                name = name,
                needsReview = needsReview,
                amber = amber,
                value = value,
                expanded = expanded,
                context = context,
            )
        }
    }
}
