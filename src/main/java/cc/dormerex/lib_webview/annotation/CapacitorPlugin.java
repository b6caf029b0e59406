/*
 * Runtime-retained annotation that holds a plugin name and Permission entries, both empty by
 * default.
 */
package cc.dormerex.lib_webview.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";
    Permission[] permissions() default {};
}
