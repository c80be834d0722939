/*
 * Turns the current skin, supplied through a composition local, into Compose colors, a themed
 * button and a full-screen backdrop. Button colors use the skin's button color, falling back to
 * its accent, with black or white content chosen by contrast. The backdrop paints the skin
 * background, optionally a cropped wallpaper under a translucent layer of that same color, then
 * the caller's content.
 */
package app.solsalio.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.core.graphics.ColorUtils

/**
 * Composables without a provider above them get the first default skin.
 */
val LocalSkin = staticCompositionLocalOf<Skin> { Skin.defaults[0] }

// Picks black or white, whichever contrasts more with the given color.
fun readableOn(color: String): Color {
    // parseColor throws IllegalArgumentException on a string it cannot parse.
    val value = android.graphics.Color.parseColor(color)
    // Equal contrast picks black.
    return if (ColorUtils.calculateContrast(android.graphics.Color.BLACK, value) >=
        ColorUtils.calculateContrast(android.graphics.Color.WHITE, value)
    ) Color.Black else Color.White
}

@Composable
fun skinButtonColor(): Color = skinColor(LocalSkin.current.button ?: LocalSkin.current.accent)

/**
 * Uses the same fallback as skinButtonColor so the text matches the container it sits on.
 */
@Composable
fun skinButtonContent(): Color = readableOn(LocalSkin.current.button ?: LocalSkin.current.accent)

@Composable
fun SkinButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = skinButtonColor(),
            contentColor = skinButtonContent(),
        ),
        content = content,
    )
}

// Alpha of the background-colored layer drawn over the wallpaper image.
const val WALLPAPER_SCRIM = 0.68f

@Composable
fun SkinBackdrop(
    modifier: Modifier = Modifier,
    skin: Skin = LocalSkin.current,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.fillMaxSize().background(skinColor(skin.background)), contentAlignment = Alignment.TopStart) {
        // Only this exact wallpaper id draws an image; any other value leaves the plain
        // background.
        if (skin.wallpaper == "ondes-v1") {
            Image(
                painter = painterResource(R.drawable.ondes_background_v1),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
            // At 0.68 alpha the scrim leaves 32% of the image visible.
            Box(
                Modifier
                    .matchParentSize()
                    .background(skinColor(skin.background).copy(alpha = WALLPAPER_SCRIM)),
            )
        }
        // Drawn last so it sits above the wallpaper and scrim.
        content()
    }
}
