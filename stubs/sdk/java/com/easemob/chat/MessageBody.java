/*
 * Stand-in for the Easemob chat SDK: the content of a message (text, image or command).
 */
package com.easemob.chat;

public abstract class MessageBody {
}
