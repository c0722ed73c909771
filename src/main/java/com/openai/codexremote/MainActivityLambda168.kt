package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Forwards thirty-six captured values to mainActivityLambda168 in declaration order. With so many
 * star-projected Function0 and Function1 fields, reordering either list still compiles but wires
 * callbacks to the wrong slots.
 */
class MainActivityLambda168(
    val uiState: UiState,
    val text1: String,
    val list2: List<*>,
    val callback3: Function1<*, *>,
    val callback4: Function0<*>,
    val callback5: Function0<*>,
    val callback6: Function1<*, *>,
    val callback7: Function1<*, *>,
    val callback8: Function1<*, *>,
    val callback9: Function1<*, *>,
    val callback10: Function0<*>,
    val callback11: Function1<*, *>,
    val callback12: Function1<*, *>,
    val callback13: Function0<*>,
    val callback14: Function0<*>,
    val callback15: Function0<*>,
    val callback16: Function0<*>,
    val callback17: Function0<*>,
    val callback18: Function1<*, *>,
    val callback19: Function0<*>,
    val callback20: Function1<*, *>,
    val callback21: Function2<*, *, *>,
    val callback22: Function1<*, *>,
    val callback23: Function1<*, *>,
    val callback24: Function0<*>,
    val callback25: Function0<*>,
    val callback26: Function1<*, *>,
    val callback27: Function1<*, *>,
    val num28: Int,
    val flag29: Boolean,
    val modifier: Modifier,
    val num31: Int,
    val num32: Int,
    val num33: Int,
    val num34: Int,
    val num35: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the two invoke arguments vary per call; every other value is fixed when the instance is
     * built. Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The composer and changed arguments go last, after all captured values.
        return mainActivityLambda168(
            uiState,
            text1,
            list2,
            callback3,
            callback4,
            callback5,
            callback6,
            callback7,
            callback8,
            callback9,
            callback10,
            callback11,
            callback12,
            callback13,
            callback14,
            callback15,
            callback16,
            callback17,
            callback18,
            callback19,
            callback20,
            callback21,
            callback22,
            callback23,
            callback24,
            callback25,
            callback26,
            callback27,
            num28,
            flag29,
            modifier,
            num31,
            num32,
            num33,
            num34,
            num35,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes HomeOverview with the captured values; num31 to num35 are the captured call's masks
 * and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda168(
    uiState: UiState,
    text1: String,
    list2: List<*>,
    callback3: Function1<*, *>,
    callback4: Function0<*>,
    callback5: Function0<*>,
    callback6: Function1<*, *>,
    callback7: Function1<*, *>,
    callback8: Function1<*, *>,
    callback9: Function1<*, *>,
    callback10: Function0<*>,
    callback11: Function1<*, *>,
    callback12: Function1<*, *>,
    callback13: Function0<*>,
    callback14: Function0<*>,
    callback15: Function0<*>,
    callback16: Function0<*>,
    callback17: Function0<*>,
    callback18: Function1<*, *>,
    callback19: Function0<*>,
    callback20: Function1<*, *>,
    callback21: Function2<*, *, *>,
    callback22: Function1<*, *>,
    callback23: Function1<*, *>,
    callback24: Function0<*>,
    callback25: Function0<*>,
    callback26: Function1<*, *>,
    callback27: Function1<*, *>,
    num28: Int,
    flag29: Boolean,
    modifier: Modifier,
    num31: Int,
    num32: Int,
    num33: Int,
    num34: Int,
    num35: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        HomeOverview(
            uiState,
            text1,
            list2 as List<HomeWorkspaceItem>,
            callback3 as (String) -> Unit,
            callback4 as () -> Unit,
            callback5 as () -> Unit,
            callback6 as (HomeWorkspaceItem) -> Unit,
            callback7 as (String) -> Unit,
            callback8 as (String) -> Unit,
            callback9 as (String) -> Unit,
            callback10 as () -> Unit,
            callback11 as (ThreadSummary) -> Unit,
            callback12 as (ThreadSummary) -> Unit,
            callback13 as () -> Unit,
            callback14 as () -> Unit,
            callback15 as () -> Unit,
            callback16 as () -> Unit,
            callback17 as () -> Unit,
            callback18 as (String) -> Unit,
            callback19 as () -> Unit,
            callback20 as (String) -> Unit,
            callback21 as (String, String) -> Unit,
            callback22 as (String) -> Unit,
            callback23 as (String) -> Unit,
            callback24 as () -> Unit,
            callback25 as () -> Unit,
            callback26 as (Boolean) -> Unit,
            callback27 as (Boolean) -> Unit,
            num28,
            flag29,
            modifier,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
