/*
 * Static string helpers: strip removes leading and trailing characters for which
 * Character.isWhitespace is true, and join concatenates elements' toString with a delimiter.
 */
package eu.lorrelia.fdaq.utilities.superdroplet;

/**
 * This class provides String helper methods equivalent to
 * some of the <code>java.lang.String</code> methods.
 */
public class Future {
    public static class String {
        public static java.lang.String strip(java.lang.String s) {
            int len = s.length();
            int st = 0;

            while((st < len) && Character.isWhitespace(s.charAt(st)))
                st++;

            // An empty or all-whitespace input returns here, so the backward scan never passes st.
            if(st == len)
                return "";

            len--;
            while((len >= 0) && Character.isWhitespace(s.charAt(len)))
                len--;

            return s.substring(st, len + 1);
        }

        public static java.lang.String join(java.lang.String delimiter, Object[] stringArray) {
            java.lang.String output = "";
            for(int i = 0; i < stringArray.length; i++) {
                // The delimiter goes only between elements: {a,b} with "," gives "a,b". A null
                // element throws.
                if(i > 0)
                    output += delimiter;
                output += stringArray[i].toString();
            }
            return output;
        }
    }
}
