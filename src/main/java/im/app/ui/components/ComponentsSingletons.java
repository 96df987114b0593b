/*
 * Wraps the two ComponentsLambdaContent instances in ComposableLambdaImpl objects once, in the
 * static initializer, so every use shares them. NOOP_LAMBDA wraps NOOP and SEARCH_ICON_LAMBDA
 * wraps SEARCH_ICON. Each gets its own fixed integer key and false as the third argument.
 */
package im.app.ui.components;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class ComponentsSingletons {
    public static final ComposableLambdaImpl NOOP_LAMBDA;
    public static final ComposableLambdaImpl SEARCH_ICON_LAMBDA;

    static {
        ComponentsLambdaContent componentsLambdaContent = ComponentsLambdaContent.NOOP;
        ComposableLambdaImpl composableLambdaImpl = new ComposableLambdaImpl(-944760036, false, componentsLambdaContent);
        NOOP_LAMBDA = composableLambdaImpl;
        componentsLambdaContent = ComponentsLambdaContent.SEARCH_ICON;
        composableLambdaImpl = new ComposableLambdaImpl(-909040226, false, componentsLambdaContent);
        SEARCH_ICON_LAMBDA = composableLambdaImpl;
    }
}
