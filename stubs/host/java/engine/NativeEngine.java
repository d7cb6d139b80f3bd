// Stand-in for the native engine (libspookygame, C++, not rebuilt): the Robolectric shadows in this
// folder answer every native method of the game's classes through here. Each call is recorded with
// its arguments, in order; each answer is the value a test or the start example set for that
// method, else a plain value (false, 0, null, an empty array for String[]).
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeEngine
{
    public static final class Call
    {
        /** The object whose native method it is, where the engine keeps it (the ad components). */
        public final Object receiver;
        public final String name;
        public final List<Object> args;

        Call(Object receiver, String name, Object[] args)
        {
            this.receiver = receiver;
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString()
        {
            StringBuilder text = new StringBuilder(name).append('(');
            for(int i = 0; i < args.size(); i++)
            {
                Object arg = args.get(i);
                text.append(i > 0 ? ", " : "").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> s_calls = new ArrayList<Call>();
    private static final Map<String, Object> s_answers = new ConcurrentHashMap<String, Object>();

    /** Forgets the calls and the answers. */
    public static synchronized void reset()
    {
        s_calls.clear();
        s_answers.clear();
    }

    /** What the native method of that name answers from now on. */
    public static void answer(String method, Object value)
    {
        s_answers.put(method, value);
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<Call>(s_calls);
    }

    /** The calls of one method, oldest first. */
    public static synchronized List<Call> calls(String method)
    {
        List<Call> found = new ArrayList<Call>();
        for(Call call : s_calls)
        {
            if(call.name.equals(method))
                found.add(call);
        }
        return found;
    }

    static <T> T call(T plain_answer, String method, Object... args)
    {
        return callOn(null, plain_answer, method, args);
    }

    @SuppressWarnings("unchecked")
    static <T> T callOn(Object receiver, T plain_answer, String method, Object... args)
    {
        synchronized(NativeEngine.class)
        {
            s_calls.add(new Call(receiver, method, args));
        }
        return s_answers.containsKey(method) ? (T) s_answers.get(method) : plain_answer;
    }
}
