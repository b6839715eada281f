/* Stand-in for the RongCloud IM message tag, which cannot be had here: the object name of a message type and how it is kept. */
package io.rong.imlib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MessageTag {
    String value();

    int flag() default 0;
}
