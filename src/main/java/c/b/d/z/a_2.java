package c.b.d.z;

import c.b.d.y.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T>
{
    final Type b;
    final Class<? super T> a;
    final int c_4;

    protected a_2()
    {
        this.b = a_2.d(getClass());
        this.a = (Class<? super T>) b_2.k(this.b);
        this.c_4 = this.b.hashCode();
    }

    public static <T> a_2<T> a(Class<T> theClass)
    {
        return new a_2<>(theClass);
    }

    public static a_2<?> b(Type rawType)
    {
        return new a_2<>(rawType);
    }

    /**
     * Reads the first type argument of the given class's generic superclass.
     */
    static Type d(Class<?> subclass)
    {
        Type superType = subclass.getGenericSuperclass();
        if (superType instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        ParameterizedType parameterized = (ParameterizedType) superType;
        return b_2.b(parameterized.getActualTypeArguments()[0]);
    }

    /**
     * The raw class of the captured type.
     */
    public final Class<? super T> c()
    {
        return this.a;
    }

    /**
     * The captured type.
     */
    public final Type e()
    {
        return this.b;
    }

    @Override
    public final boolean equals(Object o)
    {
        return o instanceof a_2 && b_2.f(this.b, ((a_2<?>) o).b);
    }

    @Override
    public final int hashCode()
    {
        return this.c_4;
    }

    @Override
    public final String toString()
    {
        return b_2.u(this.b);
    }

    a_2(Type type)
    {
        this.b = b_2.b(c.b.d.y.a_2.b(type));
        this.a = (Class<? super T>) b_2.k(this.b);
        this.c_4 = this.b.hashCode();
    }
}
