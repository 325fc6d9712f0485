package com.beltelor.ais.ui;

import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.beltelor.ais.data.AISGraph;
import com.beltelor.ais.ui.screens.SplashScreenKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/** Shared composable lambdas used by AISApp (splash content and the update banner). */
public final class ComposableSingletons$AISAppKt {
    /**
     * The constructor is private, so this is the only instance, and the static lambdas below are
     * shared by every caller for the life of the process.
     */
    public static final ComposableSingletons$AISAppKt INSTANCE = new ComposableSingletons$AISAppKt();

    /**
     * Each lambda is built once with a fixed integer key. The same key goes to traceEventStart in
     * its body and appears in its getter's name, so change all three together.
     */
    private static Function3<AnimatedVisibilityScope, Composer, Integer, Unit> splashContent = (Function3) ComposableLambdaKt.composableLambdaInstance(-204209245,
            false,
            (Function3<AnimatedVisibilityScope, Composer, Integer, Unit>) ComposableSingletons$AISAppKt::renderSplash);
    private static Function3<RowScope, Composer, Integer, Unit> viewUpdateLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-259615042,
            false,
            (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$AISAppKt::renderViewUpdateLabel);
    private static Function3<RowScope, Composer, Integer, Unit> laterLabel = (Function3) ComposableLambdaKt.composableLambdaInstance(-1143124032,
            false,
            (Function3<RowScope, Composer, Integer, Unit>) ComposableSingletons$AISAppKt::renderLaterLabel);
    private static Function2<Composer, Integer, Unit> laterButton = (Function2) ComposableLambdaKt.composableLambdaInstance(711659971,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AISAppKt::renderLaterButton);
    private static Function2<Composer, Integer, Unit> updateTitle = (Function2) ComposableLambdaKt.composableLambdaInstance(-171849019,
            false, (Function2<Composer, Integer, Unit>) ComposableSingletons$AISAppKt::renderUpdateTitle);

    private ComposableSingletons$AISAppKt() {
    }

    /**
     * There is no shouldExecute check here, so the splash is composed on every call rather than
     * skipped.
     */
    static final Unit renderSplash(AnimatedVisibilityScope scope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(scope, "$this$AnimatedVisibility");
        // sourceInformation and the trace calls only feed tooling, and what is drawn does not
        // depend on them.
        ComposerKt.sourceInformation(composer, "C148@6655L14:AISApp.kt#uv497u");
        // Keep traceEventStart and traceEventEnd paired, each behind its own isTraceInProgress
        // check.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-204209245, changed, -1,
                    "com.beltelor.ais.ui.ComposableSingletons$AISAppKt.lambda$-204209245.<anonymous> (AISApp.kt:148)");
        }
        SplashScreenKt.SplashScreen(composer, 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit renderUpdateTitle(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C155@6887L18:AISApp.kt#uv497u");
        // The body runs unless the changed bits report nothing changed and recomposition is not
        // forced (changed & 1). Otherwise skipToGroupEnd keeps the previous output.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-171849019, changed, -1,
                        "com.beltelor.ais.ui.ComposableSingletons$AISAppKt.lambda$-171849019.<anonymous> (AISApp.kt:155)");
            }
            TextKt.Text_Nvy7gAk("发现 AIS 新版本", null, 0L, null, 0L, null, null, null, 0L, null,
                    null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit renderViewUpdateLabel(RowScope scope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(scope, "$this$TextButton");
        ComposerKt.sourceInformation(composer, "C161@7217L12:AISApp.kt#uv497u");
        // With a RowScope receiver the mask widens to 0x11. The receiver's bits must read as
        // unchanged (16) before the body may be skipped.
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-259615042, changed, -1,
                        "com.beltelor.ais.ui.ComposableSingletons$AISAppKt.lambda$-259615042.<anonymous> (AISApp.kt:161)");
            }
            TextKt.Text_Nvy7gAk("查看更新", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit renderLaterLabel(RowScope scope, Composer composer, int changed) {
        Intrinsics.checkNotNullParameter(scope, "$this$TextButton");
        ComposerKt.sourceInformation(composer, "C164@7352L10:AISApp.kt#uv497u");
        if (composer.shouldExecute((changed & 0x11) != 16, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1143124032, changed, -1,
                        "com.beltelor.ais.ui.ComposableSingletons$AISAppKt.lambda$-1143124032.<anonymous> (AISApp.kt:164)");
            }
            TextKt.Text_Nvy7gAk("稍后", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0,
                    0, null, null, composer, 6, 0, 262142);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    static final Unit renderLaterButton(Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C164@7314L34,164@7293L71:AISApp.kt#uv497u");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(711659971, changed, -1,
                        "com.beltelor.ais.ui.ComposableSingletons$AISAppKt.lambda$711659971.<anonymous> (AISApp.kt:164)");
            }
            // Remembered click handler: dismisses the update notice.
            ComposerKt.sourceInformationMarkerStart(composer, 1005433349, "CC(remember):AISApp.kt#9igjgp");
            // Composer.Empty means this slot has no stored value yet, and only then is the handler
            // built. Later recompositions reuse that one instance, so TextButton sees a stable
            // onClick.
            Object remembered = composer.rememberedValue();
            if (remembered == Composer.Companion.getEmpty()) {
                remembered = (Function0<Unit>) () -> {
                    AISGraph.INSTANCE.getUpdates().acknowledge();
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(remembered);
            }
            Function0 onClick = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // laterLabel is read from the static field when this runs, so the button reuses the
            // shared label lambda instead of building one per call.
            ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, laterLabel,
                    composer, 805306374, 510);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_1143124032$app() {
        return laterLabel;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_171849019$app() {
        return updateTitle;
    }

    public final Function3<AnimatedVisibilityScope, Composer, Integer, Unit> getLambda$_204209245$app() {
        return splashContent;
    }

    public final Function3<RowScope, Composer, Integer, Unit> getLambda$_259615042$app() {
        return viewUpdateLabel;
    }

    public final Function2<Composer, Integer, Unit> getLambda$711659971$app() {
        return laterButton;
    }
}
