// Stand-in for the app's hidden-strings decoder: it decodes nothing and hands the text back.
// The question database stores plain text.
package vendor.text.codec.util;

public final class TextDecoder {
    public static String decode(String text) {
        return text;
    }
}
