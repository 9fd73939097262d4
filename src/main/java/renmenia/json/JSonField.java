/*
 * Marks the fields JSONSerializer reads and writes; runtime retention lets reflection see the
 * mark.
 */
package renmenia.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JSonField {

}
