/*
 * Checks WallpaperConfig.parse on four inputs. A good config comes back with its url trimmed and
 * its hash lowercased. A plain http url or a non-hex hash throws IllegalArgumentException, and a
 * missing hash throws JSONException.
 */
package com.valvano.wallpaper.config

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WallpaperConfigTest {
    private val hash = "ab".repeat(32)

    @Test
    fun parseKeepsGoodConfigsAndRefusesBadOnes() {
        assertEquals(
            WallpaperConfig("https://host/a.png", hash),
            WallpaperConfig.parse("""{"imageUrl": " https://host/a.png ", "hash": "${hash.uppercase()}"}"""),
        )
        assertThrows(IllegalArgumentException::class.java) {
            WallpaperConfig.parse("""{"imageUrl": "http://host/a.png", "hash": "$hash"}""")
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Swapping the last character for g keeps the length at 64, so only the hex check can
            // reject it.
            WallpaperConfig.parse("""{"imageUrl": "https://host/a.png", "hash": "${hash.drop(1)}g"}""")
        }
        assertThrows(JSONException::class.java) {
            WallpaperConfig.parse("""{"imageUrl": "https://host/a.png"}""")
        }
    }
}
