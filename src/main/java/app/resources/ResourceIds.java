/*
 * Holds a flat table of int constants with no behaviour, so callers read them directly, and
 * nothing here shares state or needs calls in any order. Every field is public static final with a
 * literal initializer, which makes it a compile-time constant that the Java compiler copies into
 * each class using it. Each value appears once: the 52 fields hold 52 different numbers.
 */
package app.resources;

/** Raw resource identifiers, named after their values. */
public final class ResourceIds {
    /**
     * The name must keep matching the value, since the name is just the value's digits, and
     * changing one without the other leaves a constant whose name misleads. Because the value is
     * inlined into callers, code compiled against an older value keeps that old number until it is
     * recompiled.
     */
    public static final int resourceId2131297032 = 2131297032;
    public static final int resourceId2131296439 = 2131296439;
    public static final int resourceId2131297031 = 2131297031;
    public static final int resourceId2131296966 = 2131296966;
    public static final int resourceId2131296997 = 2131296997;
    public static final int resourceId2131296963 = 2131296963;
    public static final int resourceId2131297021 = 2131297021;
    public static final int resourceId2131297002 = 2131297002;
    public static final int resourceId2131296995 = 2131296995;
    public static final int resourceId2131296481 = 2131296481;
    public static final int resourceId2131297426 = 2131297426;
    public static final int resourceId2131297033 = 2131297033;
    public static final int resourceId2131297305 = 2131297305;
    public static final int resourceId2131297304 = 2131297304;
    public static final int resourceId2131297020 = 2131297020;
    public static final int resourceId2131297010 = 2131297010;
    public static final int resourceId2131296956 = 2131296956;
    public static final int resourceId2131297425 = 2131297425;
    public static final int resourceId2131296974 = 2131296974;
    public static final int resourceId2131297008 = 2131297008;
    public static final int resourceId2131297019 = 2131297019;
    public static final int resourceId2131297272 = 2131297272;
    public static final int resourceId2131297018 = 2131297018;
    public static final int resourceId2131297009 = 2131297009;
    /**
     * Fields are not kept in numeric order, so finding a value means searching by the digits in
     * the name rather than by position in the list.
     */
    public static final int resourceId2131297005 = 2131297005;
    public static final int resourceId2131297011 = 2131297011;
    public static final int resourceId2131296958 = 2131296958;
    public static final int resourceId2131296552 = 2131296552;
    public static final int resourceId2131296957 = 2131296957;
    public static final int resourceId2131297423 = 2131297423;
    public static final int resourceId2131297422 = 2131297422;
    public static final int resourceId2131296996 = 2131296996;
    public static final int resourceId2131296964 = 2131296964;
    public static final int resourceId2131297015 = 2131297015;
    public static final int resourceId2131297427 = 2131297427;
    public static final int resourceId2131297401 = 2131297401;
    public static final int resourceId2131297003 = 2131297003;
    public static final int resourceId2131296994 = 2131296994;
    public static final int resourceId2131296961 = 2131296961;
    public static final int resourceId2131297022 = 2131297022;
    public static final int resourceId2131296551 = 2131296551;
    public static final int resourceId2131296500 = 2131296500;
    public static final int resourceId2131297030 = 2131297030;
    public static final int resourceId2131297004 = 2131297004;
    public static final int resourceId2131296960 = 2131296960;
    public static final int resourceId2131296992 = 2131296992;
    public static final int resourceId2131297223 = 2131297223;
    public static final int resourceId2131297684 = 2131297684;
    public static final int resourceId2131297000 = 2131297000;
    public static final int resourceId2131297424 = 2131297424;
    public static final int resourceId2131297001 = 2131297001;
    /**
     * A new field here needs a number not already used, to keep every value distinct, and the same
     * digits in its name, following the pattern above.
     */
    public static final int resourceId2131297017 = 2131297017;
}
