/*
 * Shared Compose building blocks for the mobile screens: icons, small text, initial avatars, the
 * account menu and header, a lab banner, a search field, a compact list row and two text
 * formatters. AppHeader lays out a title and passes its callbacks to AccountMenu. AccountMenu
 * draws an Avatar button and falls back to the LocalAccountUi value for both the account action
 * and the displayed name. Glyph sits under SearchBox and CompactRow, so their icons share one
 * size. The two composition locals need a provider higher in the tree for non-default values to
 * reach these composables.
 */
package app.solsalio.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.solsalio.core.NoteType

/**
 * Readers with no provider above them get a fresh default NavigationGuard; being static, a change
 * in the provided value recomposes the whole subtree under the provider rather than only its
 * readers.
 */
val LocalNavigationGuard = staticCompositionLocalOf { NavigationGuard() }

/**
 * Null by default, so AccountMenu must work without an account: it then uses its fixed fallback
 * name and shows "Comptes" only if onAccount is passed.
 */
val LocalAccountUi = staticCompositionLocalOf<AccountUi?> { null }

/** Nom du compte affiché et action « Comptes », fournis par MainActivity. */
class AccountUi(val name: String?, val open: () -> Unit)

/** Icônes partagées par plusieurs écrans. */
object Glyphs {
    val SEARCH = R.drawable.ui_search
}

/**
 * The 23 dp size is appended to the caller's modifier, so every icon ends up that size; a null
 * label leaves the icon without a content description.
 */
@Composable
fun Glyph(res: Int, label: String? = null, modifier: Modifier = Modifier, tint: Color = MaterialTheme.colorScheme.onSurfaceVariant) =
    Icon(painterResource(res), label, modifier.size(23.dp), tint = tint)

@Composable
fun SmallText(value: String, modifier: Modifier = Modifier) =
    Text(value, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

@Composable
fun Avatar(name: String, modifier: Modifier = Modifier, twoLetters: Boolean = false) {
    // Splits on runs of spaces, underscores or hyphens and drops the empty pieces that leading or
    // trailing separators leave, e.g. "jean-paul dupont" gives jean, paul, dupont and then the
    // initials "JP".
    val parts = name.split(Regex("[ _-]+")).filter { it.isNotEmpty() }
    // With twoLetters and a single word, the first two characters of the whole name are used, so
    // "alice" gives "AL"; without twoLetters it gives "A".
    val initials = (if (twoLetters && parts.size == 1) name.take(2)
        else parts.take(2).joinToString("") { it.take(1) }).uppercase()
    Surface(modifier.size(42.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primary.copy(.12f)) {
        Box(contentAlignment = Alignment.Center) {
            // An empty name, or one made only of separators, gives blank initials, and "CM" is
            // shown instead.
            Text(initials.ifBlank { "CM" }, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Menu du compte commun à tous les onglets. [LocalAccountUi] fournit
 *  l'action « Comptes » par défaut quand [onAccount] n'est pas donné. */
@Composable
fun AccountMenu(name: String?, onAppearance: () -> Unit, onLock: () -> Unit, onAccount: (() -> Unit)? = null) {
    var expanded by remember { mutableStateOf(false) }
    val account = LocalAccountUi.current
    // An explicit onAccount takes priority over the provided account's open action; when both are
    // null the "Comptes" item is left out.
    val accountAction = onAccount ?: account?.open
    Box(contentAlignment = Alignment.TopStart) {
        // Zero content padding inside a 48 dp button keeps the 42 dp avatar centred in the touch
        // target; the semantics label describes the button, since its only content is the
        // initials.
        TextButton(
            onClick = { expanded = true },
            modifier = Modifier.size(48.dp).semantics { contentDescription = "Options du compte" },
            contentPadding = PaddingValues(0.dp)
        ) {
            // The name falls back to the provided account's name, then to a fixed label;
            // twoLetters lets a single-word name still show two characters.
            Avatar(name ?: account?.name ?: "Crypto Mail", twoLetters = true)
        }
        // Tapping outside the menu closes it through the dismiss callback.
        DropdownMenu(expanded, { expanded = false }) {
            accountAction?.let {
                // Each item closes the menu before running its action, so the menu is not left
                // open if the action navigates away or locks the app.
                DropdownMenuItem(
                    text = { Text("Comptes") },
                    onClick = {
                        expanded = false
                        it()
                    }
                )
            }
            DropdownMenuItem(
                text = { Text("Apparence") },
                onClick = {
                    expanded = false
                    onAppearance()
                }
            )
            DropdownMenuItem(
                text = { Text("Verrouiller") },
                onClick = {
                    expanded = false
                    onLock()
                }
            )
        }
    }
}

/** En-tête commun à tous les onglets : titre et menu du compte. */
@Composable
fun AppHeader(
    title: String,
    onAppearance: () -> Unit,
    onLock: () -> Unit,
    name: String? = null,
    onAccount: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all remaining width so the menu stays at the end; a long
        // title is cut to one line with an ellipsis.
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        AccountMenu(name, onAppearance, onLock, onAccount)
    }
}

@Composable
fun LabNotice(demo: Boolean = false) {
    var explain by remember { mutableStateOf(false) }
    // The whole banner is clickable and opens the explanation dialog.
    Surface(
        onClick = { explain = true },
        modifier = Modifier.fillMaxWidth(),
        color = Color(0xFF332A14)
    ) {
        Text(
            if (demo) "DÉMO HORS LIGNE · données fictives" else "LABO · clés logicielles · données fictives seulement",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = Color(0xFFF6D897),
            fontSize = 10.sp
        )
    }
    // The dialog shows while explain is true; both dismissing it and the "Compris" button reset
    // it.
    if (explain) AlertDialog(
        onDismissRequest = { explain = false },
        confirmButton = { TextButton({ explain = false }) { Text("Compris") } },
        title = { Text("Laboratoire") },
        text = {
            Text(
                if (demo)
                    "Démonstration hors ligne, aucune donnée protégée."
                else
                    "Ce laboratoire utilise des clés logicielles sans biométrie ni garantie matérielle. Il est connecté aux services de bêta. Utilisez uniquement des données fictives. La version protégée exige un matériel sécurisé."
            )
        }
    )
}

/**
 * The field holds no state of its own, so the caller must store the query and update it in onQuery
 * for typed text to appear.
 */
@Composable
fun SearchBox(query: String, onQuery: (String) -> Unit, label: String) = OutlinedTextField(
    query,
    onQuery,
    Modifier.fillMaxWidth(),
    placeholder = { Text(label, fontSize = 14.sp) },
    leadingIcon = { Glyph(Glyphs.SEARCH, tint = MaterialTheme.colorScheme.onSurfaceVariant) },
    singleLine = true,
    textStyle = MaterialTheme.typography.bodyMedium,
    shape = MaterialTheme.shapes.medium
)

@Composable
fun CompactRow(title: String, subtitle: String, icon: Int, onClick: () -> Unit, trailing: @Composable () -> Unit = {}) =
    Surface(onClick = onClick, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Glyph(icon, tint = MaterialTheme.colorScheme.primary)
            // weight(1f) lets the text column take the free width, pushing the trailing slot,
            // empty by default, to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium); SmallText(subtitle)
            }
            trailing()
        }
    }

/**
 * Uses 1024-based thresholds, so 1_572_864 gives "1.5 Mo", 1536 rounds to "2 Ko" and 1023 stays
 * "1023 octets"; String.format follows the default locale, so the decimal separator can differ.
 */
fun fileSize(size: Long) = when {
    size >= 1_048_576 -> String.format("%.1f Mo", size / 1_048_576.0)
    size >= 1024 -> String.format("%.0f Ko", size / 1024.0)
    else -> "$size octets"
}

/**
 * INVENTORY is shown as "Stock"; every other type uses its own label.
 */
fun noteLabel(type: NoteType): String = if (type == NoteType.INVENTORY) "Stock" else type.label
