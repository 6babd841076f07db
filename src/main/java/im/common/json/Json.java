package im.common.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

/**
 * Objects to JSON and back. Nulls are left out; the reader takes unquoted keys and numbers given
 * as strings, as hand-written files have them.
 */
public final class Json
{
    private static final Gson _gson = new GsonBuilder().setStrictness(Strictness.LENIENT).create();

    public static String encode(Object object)
    {
        return _gson.toJson(object);
    }

    public static <T> T decode(String text, Class<T> type)
    {
        return _gson.fromJson(text, type);
    }

    private Json()
    {
    }
}
