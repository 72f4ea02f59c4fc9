/*
 * Holds four integer constants and no behavior; nothing in this code gives the values a meaning.
 */
package com.google.android.gms.games.playergameevent.Ch.oiinfhifgoteceeftohcnhc;

public final class PlayerGameEventCodes {
    public static final int CODE_ALPHA = 859774738;
    public static final int CODE_BETA = -140029274;
    public static final int CODE_GAMMA = 987502640;
    public static final int CODE_DELTA = -320304702;
}
