// Stand-in for the share framework's record of shared content (f.a): b text, c urls, d images, g the rest.
package cn.sharesdk.framework.a.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
    public static class a {
        public String b;
        public ArrayList<String> c = new ArrayList<>();
        public ArrayList<String> d = new ArrayList<>();
        public HashMap<String, Object> g;
    }
}
