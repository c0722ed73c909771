package com.openai.codexremote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * Singleton instances of the composable lambdas used by the main activity.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    internal val lambda_1 =
        composableLambdaInstance(1826821193, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_2 =
        composableLambdaInstance(692997127, false, `ComposableSingletons$MainActivityKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_3 =
        composableLambdaInstance(-458007838, false, `ComposableSingletons$MainActivityKt$65`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Like every other RowScope entry in this object, this one is invoked with its Row-based scope
     * as the first argument, then the composer and the change bitmask. Changing the receiver type
     * means changing both this cast and the wrapped class, or the call fails at runtime.
     */
    internal val lambda_4 =
        composableLambdaInstance(-878953123, false, `ComposableSingletons$MainActivityKt$76`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_5 =
        composableLambdaInstance(1148101635, false, `ComposableSingletons$MainActivityKt$87`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6 =
        composableLambdaInstance(1195910548, false, `ComposableSingletons$MainActivityKt$98`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_7 =
        composableLambdaInstance(-2040450502, false, `ComposableSingletons$MainActivityKt$109`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_8 =
        composableLambdaInstance(1280338366, false, `ComposableSingletons$MainActivityKt$120`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_9 =
        composableLambdaInstance(-484878155, false, `ComposableSingletons$MainActivityKt$131`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_10 =
        composableLambdaInstance(-697034846, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_11 =
        composableLambdaInstance(818700043, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_12 =
        composableLambdaInstance(1644910133, false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13 =
        composableLambdaInstance(88937991, false, `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Visibility is internal for every field. Only code in the same module can read these shared
     * instances, and the back-quoted object name, which contains a dollar sign, must also be
     * back-quoted wherever Kotlin code refers to it.
     */
    internal val lambda_14 =
        composableLambdaInstance(-459134954, false, `ComposableSingletons$MainActivityKt$46`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_15 =
        composableLambdaInstance(-1913460235, false, `ComposableSingletons$MainActivityKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_16 =
        composableLambdaInstance(438561265, false, `ComposableSingletons$MainActivityKt$50`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_17 =
        composableLambdaInstance(-492753099, false, `ComposableSingletons$MainActivityKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18 =
        composableLambdaInstance(1867476585, false, `ComposableSingletons$MainActivityKt$52`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_19 =
        composableLambdaInstance(-280924246, false, `ComposableSingletons$MainActivityKt$53`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Adding a new shared block means adding both a new wrapped class and a new field with its own
     * unused key. Reusing an existing INSTANCE under a second field would give one block two group
     * keys.
     */
    internal val lambda_20 =
        composableLambdaInstance(1865642219, false, `ComposableSingletons$MainActivityKt$55`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_21 =
        composableLambdaInstance(-496421831, false, `ComposableSingletons$MainActivityKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_22 =
        composableLambdaInstance(307862607, false, `ComposableSingletons$MainActivityKt$57`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_23 =
        composableLambdaInstance(1615138502, false, `ComposableSingletons$MainActivityKt$58`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_24 =
        composableLambdaInstance(1812278946, false, `ComposableSingletons$MainActivityKt$59`.INSTANCE) as Function3<Color, Composer, Int, Unit>
    internal val lambda_25 =
        composableLambdaInstance(860551994, false, `ComposableSingletons$MainActivityKt$60`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_26 =
        composableLambdaInstance(290204825, false, `ComposableSingletons$MainActivityKt$61`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_27 =
        composableLambdaInstance(-2181000, false, `ComposableSingletons$MainActivityKt$62`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_28 =
        composableLambdaInstance(621568863, false, `ComposableSingletons$MainActivityKt$63`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_29 =
        composableLambdaInstance(-640181673, false, `ComposableSingletons$MainActivityKt$64`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_30 =
        composableLambdaInstance(-1152591154, false, `ComposableSingletons$MainActivityKt$66`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_31 =
        composableLambdaInstance(-1560614769, false, `ComposableSingletons$MainActivityKt$67`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_32 =
        composableLambdaInstance(-1968638384, false, `ComposableSingletons$MainActivityKt$68`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_33 =
        composableLambdaInstance(-154185216, false, `ComposableSingletons$MainActivityKt$69`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_34 =
        composableLambdaInstance(266354679, false, `ComposableSingletons$MainActivityKt$70`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_35 =
        composableLambdaInstance(638611130, false, `ComposableSingletons$MainActivityKt$71`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_36 =
        composableLambdaInstance(1934431793, false, `ComposableSingletons$MainActivityKt$72`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_37 =
        composableLambdaInstance(111244530, false, `ComposableSingletons$MainActivityKt$73`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_38 =
        composableLambdaInstance(1334957995, false, `ComposableSingletons$MainActivityKt$74`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_39 =
        composableLambdaInstance(120496532, false, `ComposableSingletons$MainActivityKt$75`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_40 =
        composableLambdaInstance(855783473, false, `ComposableSingletons$MainActivityKt$77`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_41 =
        composableLambdaInstance(-804718438, false, `ComposableSingletons$MainActivityKt$78`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_42 =
        composableLambdaInstance(-1667022599, false, `ComposableSingletons$MainActivityKt$79`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_43 =
        composableLambdaInstance(-250994399, false, `ComposableSingletons$MainActivityKt$80`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_44 =
        composableLambdaInstance(1524233839, false, `ComposableSingletons$MainActivityKt$81`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_45 =
        composableLambdaInstance(-1829983807, false, `ComposableSingletons$MainActivityKt$82`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_46 =
        composableLambdaInstance(-846254264, false, `ComposableSingletons$MainActivityKt$83`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_47 =
        composableLambdaInstance(1378669126, false, `ComposableSingletons$MainActivityKt$84`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_48 =
        composableLambdaInstance(1715256881, false, `ComposableSingletons$MainActivityKt$85`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_49 =
        composableLambdaInstance(19022209, false, `ComposableSingletons$MainActivityKt$86`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_50 =
        composableLambdaInstance(-1194776305, false, `ComposableSingletons$MainActivityKt$88`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_51 =
        composableLambdaInstance(-409601050, false, `ComposableSingletons$MainActivityKt$89`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_52 =
        composableLambdaInstance(-1561722835, false, `ComposableSingletons$MainActivityKt$90`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_53 =
        composableLambdaInstance(-1837758755, false, `ComposableSingletons$MainActivityKt$91`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_54 =
        composableLambdaInstance(-654985884, false, `ComposableSingletons$MainActivityKt$92`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_55 =
        composableLambdaInstance(-489065465, false, `ComposableSingletons$MainActivityKt$93`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_56 =
        composableLambdaInstance(-664778016, false, `ComposableSingletons$MainActivityKt$94`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_57 =
        composableLambdaInstance(-2122814392, false, `ComposableSingletons$MainActivityKt$95`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_58 =
        composableLambdaInstance(-951424606, false, `ComposableSingletons$MainActivityKt$96`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_59 =
        composableLambdaInstance(966904692, false, `ComposableSingletons$MainActivityKt$97`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_60 =
        composableLambdaInstance(1894773161, false, `ComposableSingletons$MainActivityKt$99`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_61 =
        composableLambdaInstance(-1122178618, false, `ComposableSingletons$MainActivityKt$100`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_62 =
        composableLambdaInstance(-923091216, false, `ComposableSingletons$MainActivityKt$101`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_63 =
        composableLambdaInstance(-463818208, false, `ComposableSingletons$MainActivityKt$102`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the last field in declaration order, so its value is assigned last when the object
     * is first loaded. No field refers to another field, so reordering the declarations changes
     * nothing but the sequence in which block classes load.
     */
    internal val lambda_64 =
        composableLambdaInstance(1558204503, false, `ComposableSingletons$MainActivityKt$103`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_65 =
        composableLambdaInstance(58172757, false, `ComposableSingletons$MainActivityKt$104`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_66 =
        composableLambdaInstance(1900057008, false, `ComposableSingletons$MainActivityKt$105`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_67 =
        composableLambdaInstance(643222823, false, `ComposableSingletons$MainActivityKt$106`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_68 =
        composableLambdaInstance(118983564, false, `ComposableSingletons$MainActivityKt$107`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_69 =
        composableLambdaInstance(411960104, false, `ComposableSingletons$MainActivityKt$108`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_70 =
        composableLambdaInstance(-1683271969, false, `ComposableSingletons$MainActivityKt$110`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_71 =
        composableLambdaInstance(-1274616029, false, `ComposableSingletons$MainActivityKt$111`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_72 =
        composableLambdaInstance(1851545671, false, `ComposableSingletons$MainActivityKt$112`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_73 =
        composableLambdaInstance(903263889, false, `ComposableSingletons$MainActivityKt$113`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_74 =
        composableLambdaInstance(-1406205766, false, `ComposableSingletons$MainActivityKt$114`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_75 =
        composableLambdaInstance(-452528201, false, `ComposableSingletons$MainActivityKt$115`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_76 =
        composableLambdaInstance(679831840, false, `ComposableSingletons$MainActivityKt$116`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_77 =
        composableLambdaInstance(-1137651597, false, `ComposableSingletons$MainActivityKt$117`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_78 =
        composableLambdaInstance(-2137741664, false, `ComposableSingletons$MainActivityKt$118`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_79 =
        composableLambdaInstance(-1194445687, false, `ComposableSingletons$MainActivityKt$119`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_80 =
        composableLambdaInstance(1574712806, false, `ComposableSingletons$MainActivityKt$121`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_81 =
        composableLambdaInstance(-1908613155, false, `ComposableSingletons$MainActivityKt$122`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_82 =
        composableLambdaInstance(-163445603, false, `ComposableSingletons$MainActivityKt$123`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_83 =
        composableLambdaInstance(-1510890527, false, `ComposableSingletons$MainActivityKt$124`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_84 =
        composableLambdaInstance(635675938, false, `ComposableSingletons$MainActivityKt$125`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_85 =
        composableLambdaInstance(-1802201352, false, `ComposableSingletons$MainActivityKt$126`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_86 =
        composableLambdaInstance(1814877700, false, `ComposableSingletons$MainActivityKt$127`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_87 =
        composableLambdaInstance(24034776, false, `ComposableSingletons$MainActivityKt$128`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_88 =
        composableLambdaInstance(-316796709, false, `ComposableSingletons$MainActivityKt$129`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_89 =
        composableLambdaInstance(510298285, false, `ComposableSingletons$MainActivityKt$130`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_90 =
        composableLambdaInstance(211266345, false, `ComposableSingletons$MainActivityKt$132`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_91 =
        composableLambdaInstance(-258945642, false, `ComposableSingletons$MainActivityKt$133`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_92 =
        composableLambdaInstance(212410708, false, `ComposableSingletons$MainActivityKt$134`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_93 =
        composableLambdaInstance(1752036911, false, `ComposableSingletons$MainActivityKt$135`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_94 =
        composableLambdaInstance(-719976578, false, `ComposableSingletons$MainActivityKt$136`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_95 =
        composableLambdaInstance(-125783129, false, `ComposableSingletons$MainActivityKt$137`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_96 =
        composableLambdaInstance(-416914694, false, `ComposableSingletons$MainActivityKt$138`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_97 =
        composableLambdaInstance(908412357, false, `ComposableSingletons$MainActivityKt$139`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_98 =
        composableLambdaInstance(478754051, false, `ComposableSingletons$MainActivityKt$140`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_99 =
        composableLambdaInstance(603909790, false, `ComposableSingletons$MainActivityKt$141`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_100 =
        composableLambdaInstance(-1754592851, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_101 =
        composableLambdaInstance(-1669507968, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_102 =
        composableLambdaInstance(827825977, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_103 =
        composableLambdaInstance(1315873083, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_104 =
        composableLambdaInstance(-1146350912, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_105 =
        composableLambdaInstance(1335761243, false, `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_106 =
        composableLambdaInstance(1791827798, false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_107 =
        composableLambdaInstance(-1010448361, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_108 =
        composableLambdaInstance(-309589764, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_109 =
        composableLambdaInstance(-1171947427, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_110 =
        composableLambdaInstance(-1423530386, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_111 =
        composableLambdaInstance(1320961835, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_112 =
        composableLambdaInstance(1792318185, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_113 =
        composableLambdaInstance(-963022908, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_114 =
        composableLambdaInstance(-1250003048, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_115 =
        composableLambdaInstance(-672194426, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_116 =
        composableLambdaInstance(1572363972, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_117 =
        composableLambdaInstance(-1742135841, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_118 =
        composableLambdaInstance(-2106070364, false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_119 =
        composableLambdaInstance(-983817312, false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_120 =
        composableLambdaInstance(-1213260722, false, `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_121 =
        composableLambdaInstance(1464266124, false, `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_122 =
        composableLambdaInstance(1398987815, false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_123 =
        composableLambdaInstance(-562572059, false, `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_124 =
        composableLambdaInstance(-1263753436, false, `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_125 =
        composableLambdaInstance(178669223, false, `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_126 =
        composableLambdaInstance(463343018, false, `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_127 =
        composableLambdaInstance(674750227, false, `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_128 =
        composableLambdaInstance(-1859000398, false, `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_129 =
        composableLambdaInstance(-958279035, false, `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_130 =
        composableLambdaInstance(1016453002, false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_131 =
        composableLambdaInstance(-1019858111, false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_132 =
        composableLambdaInstance(-1899738517, false, `ComposableSingletons$MainActivityKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_133 =
        composableLambdaInstance(-2123761436, false, `ComposableSingletons$MainActivityKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_134 =
        composableLambdaInstance(1278645488, false, `ComposableSingletons$MainActivityKt$40`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_135 =
        composableLambdaInstance(702842461, false, `ComposableSingletons$MainActivityKt$41`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_136 =
        composableLambdaInstance(1172833940, false, `ComposableSingletons$MainActivityKt$42`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_137 =
        composableLambdaInstance(2054709621, false, `ComposableSingletons$MainActivityKt$43`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_138 =
        composableLambdaInstance(1932125788, false, `ComposableSingletons$MainActivityKt$44`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_139 =
        composableLambdaInstance(1183856697, false, `ComposableSingletons$MainActivityKt$45`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_140 =
        composableLambdaInstance(-69326331, false, `ComposableSingletons$MainActivityKt$47`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_141 =
        composableLambdaInstance(-1896384350, false, `ComposableSingletons$MainActivityKt$48`.INSTANCE) as Function2<Composer, Int, Unit>
}
