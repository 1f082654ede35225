/*
 * Declares an empty response type with no fields or methods.
 */
package com.veltadex.moocmate.model;

public class BaseResponse {
}
