package com.fenrera.jungletheme;

public class Constants {
    /**
     * The puzzle a player must have viewed to unlock each power-up, ascending. Index 0 is unused;
     * index 1 is the shovel.
     */
    public static int[] powerUpUnlocks = {0, 10};
}
