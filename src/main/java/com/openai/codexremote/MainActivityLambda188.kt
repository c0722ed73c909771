package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Forwards twenty-eight captured values to mainActivityLambda188. The compiler checks only types,
 * so the four adjacent Boolean flags and the Function1 callbacks could be transposed unnoticed.
 * Keep the order in step with the target.
 */
class MainActivityLambda188(
    val text0: String,
    val list1: List<*>,
    val list2: List<*>,
    val settings: ThreadSettings,
    val snapshot: ExtensionSnapshot,
    val list5: List<*>,
    val text6: String,
    val flag7: Boolean,
    val text8: String,
    val list9: List<*>,
    val flag10: Boolean,
    val flag11: Boolean,
    val flag12: Boolean,
    val flag13: Boolean,
    val callback14: Function1<*, *>,
    val callback15: Function0<*>,
    val callback16: Function1<*, *>,
    val callback17: Function1<*, *>,
    val callback18: Function1<*, *>,
    val callback19: Function1<*, *>,
    val callback20: Function1<*, *>,
    val callback21: Function0<*>,
    val callback22: Function0<*>,
    val callback23: Function1<*, *>,
    val callback24: Function1<*, *>,
    val num25: Int,
    val num26: Int,
    val num27: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return mainActivityLambda188(
            text0,
            list1,
            list2,
            settings,
            snapshot,
            list5,
            text6,
            flag7,
            text8,
            list9,
            flag10,
            flag11,
            flag12,
            flag13,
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
            num25,
            num26,
            num27,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes SettingsSections with the captured values; num25 to num27 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun mainActivityLambda188(
    text0: String,
    list1: List<*>,
    list2: List<*>,
    settings: ThreadSettings,
    snapshot: ExtensionSnapshot,
    list5: List<*>,
    text6: String,
    flag7: Boolean,
    text8: String,
    list9: List<*>,
    flag10: Boolean,
    flag11: Boolean,
    flag12: Boolean,
    flag13: Boolean,
    callback14: Function1<*, *>,
    callback15: Function0<*>,
    callback16: Function1<*, *>,
    callback17: Function1<*, *>,
    callback18: Function1<*, *>,
    callback19: Function1<*, *>,
    callback20: Function1<*, *>,
    callback21: Function0<*>,
    callback22: Function0<*>,
    callback23: Function1<*, *>,
    callback24: Function1<*, *>,
    num25: Int,
    num26: Int,
    num27: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        SettingsSections(
            text0,
            list1 as List<String>,
            list2 as List<SkillSummary>,
            settings,
            snapshot,
            list5 as List<ModelOption>,
            text6,
            flag7,
            text8,
            list9 as List<String>,
            flag10,
            flag11,
            flag12,
            flag13,
            callback14 as (AppThemeMode) -> Unit,
            callback15 as () -> Unit,
            callback16 as (Boolean) -> Unit,
            callback17 as (String) -> Unit,
            callback18 as (String) -> Unit,
            callback19 as (String) -> Unit,
            callback20 as (Boolean) -> Unit,
            callback21 as () -> Unit,
            callback22 as () -> Unit,
            callback23 as (String) -> Unit,
            callback24 as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
