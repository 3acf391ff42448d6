// Gson's internal preconditions under the minified name that c/b/d/z/a_2.java uses: hands on to Gson.
package c.b.d.y;

import com.google.gson.internal.$Gson$Preconditions;

public final class a_2 {
    public static <T> T b(T value) { return $Gson$Preconditions.checkNotNull(value); }
}
