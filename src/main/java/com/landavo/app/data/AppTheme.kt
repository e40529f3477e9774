/*
 * Holds the fixed catalogue of themes and resolves which one is active. The stored id from
 * LocalStore is matched against THEMES, and the resulting ThemeDef supplies colors for views and a
 * style resource for Activities; save() writes the choice back. Null or unknown ids always resolve
 * to the DEFAULT_ID entry, so callers always get a theme. Every color is parsed when THEMES is
 * built, on first use of the object.
 */
package com.landavo.app.data

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

import com.landavo.app.R

/**
 * Temas de la app: trece de color fijo + uno oscuro (negro). Cada tema tiene su paleta
 * COMPLETA (cabecera, fondos de panel, acento, burbujas), no sólo un color.
 * La elección se guarda con LocalStore.setThemeId y, si hay cuenta, también por cuenta. Defaults
 * (THEMES[0].header = #128C7E, .accent = #25D366, .bubbleMine = #DCF8C6) = el verde clásico de
 * LandaVo.
 */
object AppTheme {
    const val DEFAULT_ID = "landavo"
    const val DARK_ID = "oscuro" // negro puro

    /**
     * The light palette comes from defaults, so only the dark entry overrides bg, text, muted,
     * bubbleTheirs and divider. Its dark flag is what isDark() reports.
     */
    data class ThemeDef(
        val id: String,
        val name: String,
        /** Barra superior. */
        val header: Int,
        /** Para "Arcoíris": degradé de la cabecera; null = cabecera sólida. */
        val headerGradient: IntArray? = null,
        /** Botones / acento. */
        val accent: Int,
        /** Burbuja propia. */
        val bubbleMine: Int,
        // Paleta completa (clara por defecto; el oscuro la invierte).
        val dark: Boolean = false,
        val bg: Int = Color.WHITE,
        val text: Int = Color.rgb(0x1A, 0x1A, 0x1A),
        val muted: Int = Color.rgb(0x75, 0x75, 0x75),
        val bubbleTheirs: Int = Color.WHITE,
        val divider: Int = Color.rgb(0xE0, 0xE0, 0xE0),
        /** Estilo que se aplica a la Activity con este tema. */
        val styleRes: Int,
    ) {
        /** Status bar: un toque más oscuro que la cabecera. */
        val headerDark: Int get() = darken(header, 0.72f)
        /**
         * Text inside bubbles reuses the palette's body text color, so it switches between light
         * and dark together with the theme.
         */
        val bubbleText: Int get() = text
    }

    /**
     * Parses "#RRGGBB" strings with Color.parseColor; a malformed string would throw while THEMES
     * is being built.
     */
    private fun hexColor(hex: String) = Color.parseColor(hex)

    /**
     * Scales only the HSV value and keeps hue and saturation. For the default header #128C7E,
     * value 140/255 ≈ 0.549 times 0.72 gives ≈ 0.395: the same hue, darker.
     */
    private fun darken(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // The clamp keeps the value in 0..1 even if a factor above 1 is passed.
        hsv[2] = (hsv[2] * factor).coerceIn(0f, 1f)
        return Color.HSVToColor(hsv)
    }

    /**
     * Entries name only header, accent, bubbleMine and styleRes. The Arcoíris entry passes its
     * gradient positionally as the fourth argument, followed by accent and bubbleMine. The list
     * starts with the DEFAULT_ID entry.
     */
    val THEMES: List<ThemeDef> = listOf(
        // Colores fijos
        ThemeDef("landavo", "Verde LandaVo (el de siempre)", hexColor("#128C7E"), accent = hexColor("#25D366"), bubbleMine = hexColor("#DCF8C6"),
            styleRes = R.style.EcoThemeLandaVo),
        ThemeDef("verde-eco", "Verde Eco", hexColor("#14532D"), accent = hexColor("#22C55E"), bubbleMine = hexColor("#D9F2DF"),
            styleRes = R.style.EcoThemeVerdeEco),
        ThemeDef("azul-cielo", "Azul cielo", hexColor("#0C4A6E"), accent = hexColor("#0EA5E9"), bubbleMine = hexColor("#D8EEFA"),
            styleRes = R.style.EcoThemeAzulCielo),
        ThemeDef("morado", "Morado", hexColor("#4C1D95"), accent = hexColor("#A855F7"), bubbleMine = hexColor("#EBDFFB"),
            styleRes = R.style.EcoThemeMorado),
        ThemeDef("rosa", "Rosa", hexColor("#831843"), accent = hexColor("#EC4899"), bubbleMine = hexColor("#FBDCE9"),
            styleRes = R.style.EcoThemeRosa),
        ThemeDef("rojo-vino", "Rojo vino", hexColor("#7F1D1D"), accent = hexColor("#EF4444"), bubbleMine = hexColor("#F9DEDE"),
            styleRes = R.style.EcoThemeRojoVino),
        ThemeDef("naranja", "Naranja", hexColor("#7C2D12"), accent = hexColor("#F59E0B"), bubbleMine = hexColor("#FBEED3"),
            styleRes = R.style.EcoThemeNaranja),
        ThemeDef("gris-noche", "Gris noche", hexColor("#1F2536"), accent = hexColor("#22C55E"), bubbleMine = hexColor("#DDE3EE"),
            styleRes = R.style.EcoThemeGrisNoche),
        ThemeDef("turquesa", "Turquesa", hexColor("#134E4A"), accent = hexColor("#0D9488"), bubbleMine = hexColor("#D2EFEB"),
            styleRes = R.style.EcoThemeTurquesa),
        ThemeDef("doradito", "Doradito", hexColor("#713F12"), accent = hexColor("#F59E0B"), bubbleMine = hexColor("#F7EBCE"),
            styleRes = R.style.EcoThemeDoradito),
        ThemeDef("azul-rey", "Azul rey", hexColor("#1E3A8A"), accent = hexColor("#3B82F6"), bubbleMine = hexColor("#D9E4FB"),
            styleRes = R.style.EcoThemeAzulRey),
        ThemeDef("fucsia", "Fucsia", hexColor("#701A45"), accent = hexColor("#EC4899"), bubbleMine = hexColor("#F9D9E8"),
            styleRes = R.style.EcoThemeFucsia),
        ThemeDef("arcoiris", "Arcoíris", hexColor("#14532D"), arrayOf(hexColor("#7F1D1D"), hexColor("#713F12"), hexColor("#14532D"), hexColor("#0C4A6E"), hexColor("#4C1D95")).toIntArray(),
            hexColor("#22C55E"), hexColor("#E2F1E4"), styleRes = R.style.EcoThemeArcoiris),
        // Tema oscuro: negro puro.
        ThemeDef(
            DARK_ID, "Negro (como la web)", hexColor("#000000"), accent = hexColor("#22C55E"), bubbleMine = hexColor("#14532D"),
            dark = true, bg = hexColor("#000000"), text = hexColor("#F2F4FA"), muted = hexColor("#9AA3B8"),
            bubbleTheirs = hexColor("#1C1C1E"), divider = hexColor("#2C2C2E"), styleRes = R.style.EcoThemeOscuro,
        ),
    )

    /**
     * Looks for an exact id match first and otherwise falls back to the DEFAULT_ID entry. For
     * example, byId(null) and byId("x") both return the "landavo" entry. The fallback first{}
     * would only throw if no entry had DEFAULT_ID.
     */
    fun byId(id: String?): ThemeDef = THEMES.firstOrNull { it.id == id } ?: THEMES.first { it.id == DEFAULT_ID }

    /**
     * Reads the stored id on every call without caching, so the result of save() is seen on the
     * next call.
     */
    fun current(context: Context): ThemeDef = byId(LocalStore.getThemeId(context))

    fun currentId(context: Context): String = current(context).id

    fun isDark(context: Context): Boolean = current(context).dark

    /** Aplica el estilo del tema actual a la Activity. */
    fun applyTo(activity: Activity) {
        // setTheme only affects views inflated afterwards, so this must run before the Activity
        // sets its content.
        activity.setTheme(current(activity).styleRes)
    }

    /** La cabecera del tema como Drawable (degradé para Arcoíris, sólido para el resto). */
    fun headerDrawable(theme: ThemeDef): Drawable =
        theme.headerGradient?.let { GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, it) }
            ?: ColorDrawable(theme.header)

    /** Guarda el tema y, si hay cuenta logueada, lo asocia a ella. */
    fun save(context: Context, meId: String?, id: String) {
        // The global id is always written, so the choice persists even without a logged-in
        // account.
        LocalStore.setThemeId(context, id)
        // A null or blank account id skips the per-account copy.
        if (!meId.isNullOrBlank()) LocalStore.setThemeIdForUser(context, meId, id)
    }
}
