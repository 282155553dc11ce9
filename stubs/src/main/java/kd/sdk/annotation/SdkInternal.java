// Stand-in for the platform's SDK marker of members meant for the platform's own use.
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
