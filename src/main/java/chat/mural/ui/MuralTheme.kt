package chat.mural.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import chat.mural.R

/** The warm paper palette. `cream` matches R.color.mural_cream, the window background. */
object MuralColors {
    val cream = Color(0xFFFBF5EA)
    val ink = Color(0xFF2A2420)
    val inkSoft = Color(0xFF5A514A)
    val secondary = Color(0xFF7C7168)
    val surface = Color(0xFFF4ECDF)
    val surfaceBright = Color(0xFFFFFDF8)
    val butter = Color(0xFFF7E3A3)
    val peach = Color(0xFFF9E1D2)
    val orange = Color(0xFFF0894A)
    val primary = Color(0xFFC8612A)
    val red = Color(0xFFC23B32)
    val error = red
}

/** The symbols that [MuralIcon] draws. */
enum class MuralSymbol {
    Sparkles, ArrowUp, ChevronDown, Back, ChevronRight, Search, Close, Check, Leaf, Coffee, Globe, Sun,
    Food, Music, Flashcards, Wave, Themes, Words, Settings, Mic, MicOff, Captions, Transcript, End, Keyboard,
}

private val Nunito = FontFamily(Font(R.font.nunito))

private fun TextStyle.nunito() = copy(fontFamily = Nunito)

private val MuralTypography = Typography().run {
    Typography(
        displayLarge.nunito(), displayMedium.nunito(), displaySmall.nunito(),
        headlineLarge.nunito(), headlineMedium.nunito(), headlineSmall.nunito(),
        titleLarge.nunito(), titleMedium.nunito(), titleSmall.nunito(),
        bodyLarge.nunito(), bodyMedium.nunito(), bodySmall.nunito(),
        labelLarge.nunito(), labelMedium.nunito(), labelSmall.nunito(),
    )
}

@Composable
fun MuralTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = MuralColors.orange,
            onPrimary = MuralColors.ink,
            secondary = MuralColors.secondary,
            background = MuralColors.cream,
            onBackground = MuralColors.ink,
            surface = MuralColors.cream,
            onSurface = MuralColors.ink,
            surfaceVariant = MuralColors.surface,
            onSurfaceVariant = MuralColors.inkSoft,
            error = MuralColors.red,
        ),
        typography = MuralTypography,
        content = content,
    )
}
