/*
 * Stand-in for the outside licence library, which cannot be had here. It has only the members
 * that this library calls and, standing in for a licence system, always refuses: it makes no
 * licence, finds no slips, gives no registration key and decodes no slip.
 */
package com.tormevo.sanctuary.c8;

/** A refusal of the licence library. */
public class SanctException extends Exception {
    private static final long serialVersionUID = 1L;

    public SanctException(String message) {
        super(message);
    }
}
