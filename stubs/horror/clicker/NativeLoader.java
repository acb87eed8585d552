// Stand-in for the app's NativeLoader: its decoder is not part of this code, so decode hands the encoded text back as it is.
package horror.clicker;

class NativeLoader {
    public static String some(int... codes)
    {
        return new String(codes, 0, codes.length);
    }

    public static String code(Object[] parts)
    {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        return text.toString();
    }

    public static String decode(int key, String text)
    {
        return text;
    }
}
