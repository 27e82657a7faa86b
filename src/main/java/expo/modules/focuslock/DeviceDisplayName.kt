/*
 * Builds a device label such as "xiaomi-Note 12" from Build fields and vendor marketing-name
 * system properties. resolve lowercases the brand and maps it to a fixed key. It takes the first
 * usable market name, falling back to Build.MODEL, and strips a leading brand word. It keeps
 * printable ASCII only, then joins brand and model with a hyphen. If either part is empty it
 * returns the other, or "Android" when both are. The object holds no mutable state, so calls may
 * come in any order.
 */
package expo.modules.focuslock

import android.os.Build
import java.util.Locale

/** Builds a "brand-model" display name for this device. */
object DeviceDisplayName {
    private val MARKET_NAME_KEYS = listOf(
        "ro.product.marketname",
        "ro.product.odm.marketname",
        "ro.vendor.product.marketname",
        "ro.product.vendor.marketname",
        "ro.config.marketing_name",
        "ro.oppo.market.name",
        "ro.vendor.oplus.market.name",
        "ro.miui.product.marketname",
        "ro.product.product.marketname",
    )

    /**
     * Reads a property through reflection on android.os.SystemProperties with an empty default. A
     * blank result and any exception both give null, so a missing key and a failed lookup look the
     * same to callers.
     */
    private fun getSystemProperty(key: String): String? =
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java, String::class.java)
            (get.invoke(null, key, "") as? String)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

    private fun isAsciiPrintable(value: String): Boolean =
        value.all { it.code in 0x20..0x7E }

    /**
     * A blank value counts as an internal code. So does one alphanumeric run, a hyphen and another
     * run (like "SM-S9180"), or a run of only lowercase letters and digits (like "cepheus"). Names
     * with spaces or capitals, such as "Galaxy S24", pass.
     */
    private fun looksLikeInternalCode(value: String): Boolean {
        val t = value.trim()
        if (t.isEmpty()) return true
        if (t.matches(Regex("^[A-Za-z0-9]+-[A-Za-z0-9]+$"))) return true
        if (t.matches(Regex("^[a-z0-9]+$"))) return true
        return false
    }

    /**
     * Takes the first non-empty value of brand, then manufacturer, trimmed and lowercased, and
     * maps it to a key by substring. "poco" must match exactly, while "redmi" only has to appear
     * somewhere. Unknown brands keep the raw value, ASCII-filtered and lowercased, so an
     * all-non-ASCII brand becomes empty.
     */
    private fun normalizeBrand(brand: String?, manufacturer: String?): String {
        val normalized =
            listOf(brand, manufacturer)
                .mapNotNull { v -> v?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } }
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
        if (normalized.isEmpty()) return ""

        return when {
            normalized.contains("huawei") || normalized.contains("华为") -> "huawei"
            normalized.contains("honor") || normalized.contains("荣耀") -> "honor"
            normalized.contains("xiaomi") || normalized.contains("redmi") || normalized == "poco" ||
                normalized.contains("小米") || normalized.contains("红米") -> "xiaomi"
            normalized.contains("oppo") || normalized.contains("欧珀") -> "oppo"
            normalized.contains("oneplus") || normalized.contains("一加") -> "oneplus"
            normalized.contains("oplus") -> "oppo"
            normalized.contains("realme") || normalized.contains("真我") -> "realme"
            normalized.contains("vivo") || normalized.contains("iqoo") || normalized.contains("维沃") -> "vivo"
            normalized.contains("samsung") || normalized.contains("三星") -> "samsung"
            normalized.contains("google") -> "google"
            normalized.contains("meizu") || normalized.contains("魅族") -> "meizu"
            normalized.contains("motorola") -> "motorola"
            normalized.contains("lenovo") || normalized.contains("联想") -> "lenovo"
            normalized.contains("nubia") || normalized.contains("努比亚") -> "nubia"
            normalized.contains("zte") || normalized.contains("中兴") -> "zte"
            normalized.contains("sony") -> "sony"
            normalized.contains("asus") -> "asus"
            else ->
                (brand?.trim()?.takeIf { it.isNotBlank() } ?: manufacturer?.trim().orEmpty())
                    .toAsciiSafe()
                    .lowercase(Locale.US)
        }
    }

    /**
     * Tries the keys in list order and returns the first non-empty, printable-ASCII value that is
     * not an internal code. It returns an empty string when none qualifies, and resolve then uses
     * Build.MODEL.
     */
    private fun resolveMarketModel(): String {
        for (key in MARKET_NAME_KEYS) {
            val value = getSystemProperty(key)?.trim().orEmpty()
            if (value.isEmpty() || !isAsciiPrintable(value)) continue
            if (looksLikeInternalCode(value) && value.equals(Build.MODEL, ignoreCase = true)) continue
            if (looksLikeInternalCode(value)) continue
            return value
        }
        return ""
    }

    /**
     * Removes each prefix in list order, ignoring case, along with any spaces, underscores or
     * hyphens after it. For example, "Redmi Note 12" with brand "xiaomi" loses "Redmi" and becomes
     * "Note 12". If stripping leaves nothing, the trimmed original is returned.
     */
    private fun stripLeadingBrand(model: String, brand: String): String {
        if (brand.isBlank()) return model
        var m = model.trim()
        val prefixes = mutableListOf(brand)
        when (brand) {
            "vivo" -> prefixes.addAll(listOf("vivo", "iQOO", "IQOO"))
            "xiaomi" -> prefixes.addAll(listOf("Xiaomi", "Redmi", "POCO", "MI"))
            "oneplus" -> prefixes.addAll(listOf("OnePlus", "ONEPLUS"))
            "samsung" -> prefixes.addAll(listOf("Samsung", "SAMSUNG"))
            "huawei" -> prefixes.addAll(listOf("HUAWEI", "Huawei"))
            "honor" -> prefixes.addAll(listOf("HONOR", "Honor"))
            "oppo" -> prefixes.addAll(listOf("OPPO"))
            "realme" -> prefixes.addAll(listOf("realme", "Realme"))
            "google" -> prefixes.addAll(listOf("Google"))
        }
        for (prefix in prefixes) {
            val re = Regex("^${Regex.escape(prefix)}[\\s_-]*", RegexOption.IGNORE_CASE)
            m = m.replace(re, "").trim()
        }
        return m.takeIf { it.isNotBlank() } ?: model.trim()
    }

    /**
     * Keeps only characters from space to tilde (0x20..0x7E), then trims, so control characters
     * and non-Latin text are dropped.
     */
    private fun String.toAsciiSafe(): String =
        buildString {
            for (c in this@toAsciiSafe) {
                if (c.code in 0x20..0x7E) append(c)
            }
        }.trim()

    /** 是否为小米系机型（小米 / 红米 / POCO / 黑鲨）。 */
    fun isXiaomiLike(): Boolean {
        // Joins brand and manufacturer with a space and checks substrings, so a match in either
        // field counts. Unlike normalizeBrand, it also accepts "blackshark" and matches "poco"
        // anywhere.
        val b = listOf(Build.BRAND, Build.MANUFACTURER).mapNotNull { it?.trim()?.lowercase(Locale.US) }
            .joinToString(" ")
        return "xiaomi" in b ||
            "redmi" in b ||
            "poco" in b ||
            "blackshark" in b ||
            b.contains("小米") ||
            b.contains("红米")
    }

    /**
     * Example: BRAND "Xiaomi", no market property, MODEL "Redmi Note 12" gives brand "xiaomi",
     * model "Note 12" and the result "xiaomi-Note 12". The model keeps its case.
     */
    fun resolve(): String {
        val brand = normalizeBrand(Build.BRAND, Build.MANUFACTURER)
        val marketModel = resolveMarketModel()
        val modelSource = if (marketModel.isNotBlank()) marketModel else Build.MODEL.orEmpty()
        var model = modelSource.trim()
        if (brand.isNotBlank()) {
            model = stripLeadingBrand(model, brand)
        }
        // Stripping and filtering can leave nothing, for example when MODEL is non-ASCII. In that
        // case the unstripped, filtered Build.MODEL is used, and it too may be empty.
        model = model.toAsciiSafe().ifEmpty { Build.MODEL.orEmpty().toAsciiSafe() }
        return when {
            brand.isNotBlank() && model.isNotBlank() -> "$brand-$model"
            model.isNotBlank() -> model
            brand.isNotBlank() -> brand
            else -> "Android"
        }
    }
}
