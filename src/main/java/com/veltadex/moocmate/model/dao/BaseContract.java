/*
 * Declares an empty public class with no fields or methods.
 */
package com.veltadex.moocmate.model.dao;

public class BaseContract {

}
