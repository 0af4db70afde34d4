/*
 * Holds two public integer constants and has no other behavior.
 */
package androidx.core.internal.view.xu.khgfcodozzcfnzehfnegtze;

public final class paqrajqslqvrylbmpswupapqlqvqs {
    public static final int CBPUDCYGJO = -572746850;
    public static final int TPVUGRPPNP = -349205493;
}
