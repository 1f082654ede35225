/*
 * Stand-in for the Easemob chat SDK: a failed chat call (unknown attribute, bad group id).
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
