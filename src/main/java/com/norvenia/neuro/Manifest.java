/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.norvenia.neuro;

public final class Manifest {
    public final static class permission {

        public final static String C2D_MESSAGE = "com.norvenia.neuro.permission.C2D_MESSAGE";

    }
}
