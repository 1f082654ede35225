/*
 * Declares no members; instances carry no state or behavior.
 */
package com.veltadex.moocmate.server.helper;

public class VeltadexAccount {



}
