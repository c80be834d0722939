/*
 * Holds composable lambdas that are built once, when the object is initialized, and reused as
 * content for buttons, list items and menu entries. Each call site passes the same instance on
 * every recomposition.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable content used by the local files and notes screens.
internal object ComposableSingletonsLocalScreensKt {

    /**
     * The RowScope receiver matches a button's content slot, so the plus Glyph and the label are
     * laid out side by side in that row.
     */
    val addFileButton: @Composable RowScope.() -> Unit = {
        Glyph(res = R.drawable.ui_plus, tint = skinButtonContent())
        Text(text = "Ajouter un fichier")
    }

    /**
     * Runs in a lazy list item, as the entry shown when a search filter leaves no files.
     */
    val noMatchingFileItem: @Composable LazyItemScope.() -> Unit = {
        SmallText(value = "Aucun fichier ne correspond à cette recherche.")
    }

    val exportCopyLabel: @Composable () -> Unit = {
        Text(text = "Exporter une copie")
    }

    val deleteFileLabel: @Composable () -> Unit = {
        Text(text = "Supprimer")
    }

    /**
     * Has the same content as addFileButton but is a separate instance, so each button keeps its
     * own lambda.
     */
    val addFileSecondaryButton: @Composable RowScope.() -> Unit = {
        Glyph(res = R.drawable.ui_plus, tint = skinButtonContent())
        Text(text = "Ajouter un fichier")
    }

    val deleteNoteLabel: @Composable () -> Unit = {
        Text(text = "Supprimer")
    }

    val newNoteButton: @Composable RowScope.() -> Unit = {
        Glyph(res = R.drawable.ui_plus, tint = skinButtonContent())
        Text(text = "Nouvelle note")
    }
}
