// Gson's internal type helpers under the minified name that c/b/d/z/a_2.java uses: hands on to Gson.
package c.b.d.y;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.Type;

public final class b_2 {
    public static Type b(Type type) { return $Gson$Types.canonicalize(type); }

    public static Class<?> k(Type type) { return $Gson$Types.getRawType(type); }

    public static boolean f(Type a, Type b) { return $Gson$Types.equals(a, b); }

    public static String u(Type type) { return $Gson$Types.typeToString(type); }
}
